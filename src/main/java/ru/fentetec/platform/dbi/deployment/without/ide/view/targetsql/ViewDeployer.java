package ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.pck.PckObject;
import org.w3c.dom.Element;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.ArchiveXml;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Target views of the archive: {@code <view class="ACC" name="VW_ACC">CREATE OR REPLACE VIEW "VW_ACC" AS ...</view>}
 * in entries ending with "views.xml"; the class is a table the view reads.
 */
public class ViewDeployer {

    private Map<String, List<Element>> views = new HashMap<>();

    public void fillViewDdl(IFileWorker fileWorker) {
        views = ArchiveXml.byClass(fileWorker, "views.xml", "view");
    }

    public void saveViewsDdl(HibernateClass hibernateClass, Table table) {
        for (Element element : views.getOrDefault(hibernateClass.getClassId(), List.of())) {
            table.addViewDdl(new ViewDdl(element.getAttribute("name"), element.getTextContent().trim()));
        }
    }

    public int getCountViewDdl(Map<String, PckObject> infoFromPck, Map<String, HibernateClass> classes) {
        return ArchiveXml.count(views, infoFromPck, classes, PckObject::findView);
    }

    public void clear() {
        views = new HashMap<>();
    }
}
