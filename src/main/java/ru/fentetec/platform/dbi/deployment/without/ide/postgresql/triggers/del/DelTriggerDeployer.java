package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

/**
 * DEL_Z#&lt;classId&gt;: before a row of a parent class is deleted, the rows with the same id in
 * the tables of its child classes are deleted (their own DEL triggers go on down). A class without
 * child tables gets the drop of that trigger. Temporary classes get none.
 */
public class DelTriggerDeployer extends AbstractTriggerDeployer {

    private final List<String> scripts = new ArrayList<>();

    public DelTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
    }

    public void fillInfoForDelTriggers(ConnectType conType, Map<String, HibernateClass> tempTableMappings) {
        scripts.clear();
        if (ConnectType.isOracle(conType)) {
            return;
        }
        for (HibernateClass hibernateClass : classes.values()) {
            if (isTemp(hibernateClass, tempTableMappings) || isFilterByPck(hibernateClass)) {
                continue;
            }
            String table = DeployerUtils.getTableName(hibernateClass.getTable());
            StringBuilder body = new StringBuilder();
            for (HibernateClass child : hibernateClass.getChildClasses()) {
                String childTable = DeployerUtils.getTableName(child.getTable());
                // A child kept in the parent's own table has no rows of its own to delete.
                if (!isTemp(child, tempTableMappings) && !childTable.equalsIgnoreCase(table)) {
                    body.append(String.format("\tdelete from \"%s\" where id = old.id;\n", childTable));
                }
            }
            String classId = hibernateClass.getClassId();
            scripts.add(body.length() == 0 ? dropTrigger("DEL", classId)
                    : createTrigger("DEL", classId, "before delete", body + "\treturn old;\n"));
        }
    }

    private static boolean isTemp(HibernateClass hibernateClass, Map<String, HibernateClass> tempTableMappings) {
        return hibernateClass.isTemp() || tempTableMappings.containsValue(hibernateClass);
    }

    public List<String> getTriggerDdlScripts() {
        return scripts;
    }

    public void clear() {
        scripts.clear();
    }
}
