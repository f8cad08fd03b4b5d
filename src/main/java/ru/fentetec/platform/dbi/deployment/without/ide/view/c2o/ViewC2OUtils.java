package ru.fentetec.platform.dbi.deployment.without.ide.view.c2o;

import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * DDL of the vw_c2o_<class> views: for each collection column whose collections hold objects of
 * the class, the owning table, the owner's id and the collection id.
 */
public final class ViewC2OUtils {

    private static final String VIEW_PREFIX = "vw_c2o_";

    private ViewC2OUtils() {
    }

    /**
     * "" when no column is left: temporary tables are left out, and with a model, so are the columns
     * it lacks.
     */
    public static String generateDDLViewC2O(String classId, List<ViewC2OData> data, Database dbModel) {
        List<String> selects = new ArrayList<>();
        for (ViewC2OData item : data) {
            if (item.getTempType() != null || dbModel != null && !hasColumn(dbModel, item)) {
                continue;
            }
            String select = String.format("SELECT '%s'::varchar AS table_name, %s::varchar AS id, %s AS collection_id FROM \"%s\"",
                    item.getTableName(), item.isRowId() ? "ROWID" : "id", item.getColumnName(), item.getTableName());
            if (!selects.contains(select)) {
                selects.add(select);
            }
        }
        if (selects.isEmpty()) {
            return "";
        }
        return "CREATE OR REPLACE VIEW " + VIEW_PREFIX + classId + " AS\n" + String.join("\nUNION ALL\n", selects) + ";";
    }

    public static String generateDropViewC2O(String classId) {
        return "DROP VIEW IF EXISTS " + VIEW_PREFIX + classId + ";";
    }

    private static boolean hasColumn(Database dbModel, ViewC2OData item) {
        Table table = dbModel.findTable(item.getTableName());
        return table != null && table.findColumn(item.getColumnName()) != null;
    }
}
