/*
 * Reads check constraints from the archive, grouped by class id, and attaches them to class
 * tables. Each one is flagged NOT VALID or validated according to the validation settings. It also
 * counts them through PckObject.findConstraint. fillConstraints must run before the other methods,
 * and clear empties the state for the next archive.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.constraint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.PckObject;
import org.w3c.dom.Element;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.ArchiveXml;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Check constraints of the archive: {@code <check class="ACC" name="CH_ACC_SUM">"C_SUM" >= 0</check>}
 * in entries ending with "constraints.xml".
 */
public class ConstraintDeployer {

    /**
     * Check elements by class id, as grouped by ArchiveXml.byClass; empty until fillConstraints
     * runs.
     */
    private Map<String, List<Element>> constraints = new HashMap<>();

    public void fillConstraints(IFileWorker fileWorker) {
        constraints = ArchiveXml.byClass(fileWorker, "constraints.xml", "check");
    }

    /**
     * Adds the class's check constraints to its table, NOT VALID unless ALL or APP is validated.
     */
    public void saveInfoCheckConstraints(HibernateClass hibernateClass, Table table, List<ValidateConstraints> validateConstraints) {
        // For example, [APP] or [ALL] gives validated constraints, while an empty list or only
        // other kinds gives NOT VALID for every constraint of the class.
        boolean notValid = !validateConstraints.contains(ValidateConstraints.ALL) && !validateConstraints.contains(ValidateConstraints.APP);
        // A class with no check elements gets the empty default and adds nothing.
        for (Element element : constraints.getOrDefault(hibernateClass.getClassId(), List.of())) {
            // The text is trimmed, so line breaks and indentation around the expression in the XML
            // are not kept.
            CheckConstraint constraint = new CheckConstraint(element.getAttribute("name"), element.getTextContent().trim());
            constraint.setNotValid(notValid);
            table.addCheckConstraint(constraint);
        }
    }

    public int getCountConstraints(Map<String, PckObject> infoFromPck, Map<String, HibernateClass> classes) {
        return ArchiveXml.count(constraints, infoFromPck, classes, PckObject::findConstraint);
    }

    public void clear() {
        constraints = new HashMap<>();
    }
}
