package ru.fentetec.platform.dbi.deployment.without.ide.view.c2o;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection column that holds ids of collections of the target class (PropertyElement records
 * it); vw_c2o_<target class> lists these columns. The view reads the table, column, temp type and
 * rowId; the other values are kept as recorded.
 */
public class ViewC2OData {

    private String tableName;
    private String columnName;
    private String targetClassId;
    private String keyAttr;
    private String tempType;
    private boolean rowId;
    private String parentClassId;
    private final List<String> childClassIds = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setTargetClassId(String targetClassId) {
        this.targetClassId = targetClassId;
    }

    public void setKeyAttr(String keyAttr) {
        this.keyAttr = keyAttr;
    }

    public String getTempType() {
        return tempType;
    }

    public void setTempType(String tempType) {
        this.tempType = tempType;
    }

    public boolean isRowId() {
        return rowId;
    }

    public void setRowId(boolean rowId) {
        this.rowId = rowId;
    }

    public void setParentClassId(String parentClassId) {
        this.parentClassId = parentClassId;
    }

    public void addChildClassId(String childClassId) {
        childClassIds.add(childClassId);
    }
}
