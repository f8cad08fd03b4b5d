/*
 * Reads user indexes from the archive, keyed by class id, and turns each one into a unique or
 * non-unique USER index on the class table. Its columns keep the order of the columns attribute.
 * An index naming a column the table lacks is reported and skipped. fillIndexes must run first,
 * counting goes through PckObject.findIndex, and clear empties the state.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.UniqueIndex;
import org.apache.ddlutils.pck.PckObject;
import org.w3c.dom.Element;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.ArchiveXml;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * User indexes of the archive: {@code <index class="ACC" name="IX_ACC_NAME" columns="C_NAME,C_CODE" unique="true"/>}
 * in entries ending with "indexes.xml".
 */
public class IndexDelpoyer {

    private Map<String, List<Element>> indexes = new HashMap<>();

    public void fillIndexes(IFileWorker fileWorker) {
        indexes = ArchiveXml.byClass(fileWorker, "indexes.xml", "index");
    }

    /**
     * Adds the class's user indexes to its table; an index on a column the table lacks is left out
     * and reported.
     */
    public void saveInfoIndexes(HibernateClass hibernateClass, Table table, Platform platform, List<DBIElementException> errors) {
        for (Element element : indexes.getOrDefault(hibernateClass.getClassId(), List.of())) {
            String name = element.getAttribute("name");
            // Only unique="true", in any letter case, gives a unique index; a missing or any other
            // value gives a non-unique one.
            Index index = Boolean.parseBoolean(element.getAttribute("unique")) ? new UniqueIndex() : new NonUniqueIndex();
            index.setName(name);
            index.setTypeIndex(TypeIndex.USER);
            // Positions start at 1 and follow the attribute order; for example, "C_NAME,C_CODE"
            // gives C_NAME position 1 and C_CODE position 2.
            int position = 1;
            for (String columnName : element.getAttribute("columns").split(",")) {
                // Each name is trimmed, so spaces after the commas are allowed.
                Column column = table.findColumn(columnName.trim(), false);
                // One missing column drops the whole index: it is reported with the index, column
                // and table names, index is set to null, and the loop stops, so no partial index
                // is added.
                if (column == null) {
                    errors.add(new DBIElementException(String.format(Messages.getString("IndexColumnNotFound"),
                            name, columnName.trim(), table.getName()), name));
                    index = null;
                    break;
                }
                IndexColumn indexColumn = new IndexColumn(column);
                indexColumn.setOrdinalPosition(position++);
                index.addColumn(indexColumn);
            }
            if (index != null) {
                table.addIndex(index);
            }
        }
    }

    /**
     * Counts the loaded indexes through PckObject.findIndex.
     */
    public int getCountIndexes(Map<String, PckObject> infoFromPck, Map<String, HibernateClass> classes) {
        return ArchiveXml.count(indexes, infoFromPck, classes, PckObject::findIndex);
    }

    public void clear() {
        indexes = new HashMap<>();
    }
}
