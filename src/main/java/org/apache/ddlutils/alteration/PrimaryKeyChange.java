/*
 * Replaces the key in two passes over the model's table of the same name. The first pass clears
 * the key flag on every column. The second sets it on each listed name that resolves to a column.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Replaces the primary key of a table by the key of the named columns.
 */
public class PrimaryKeyChange extends TableChangeImplBase implements IPrimaryKeyChange {

    private final String[] newPrimaryKeyColumns;

    public PrimaryKeyChange(Table table, String[] newPrimaryKeyColumns) {
        super(table);
        this.newPrimaryKeyColumns = newPrimaryKeyColumns;
    }

    public String[] getNewPrimaryKeyColumns() {
        return newPrimaryKeyColumns;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // Clearing first is what drops the old key's columns that are absent from the new list.
        for (Column column : table.getColumns()) {
            column.setPrimaryKey(false);
        }
        for (String name : newPrimaryKeyColumns) {
            Column column = table.findColumn(name, caseSensitive);
            // Names with no column in the table are skipped. An empty array therefore leaves the
            // table with no key columns.
            if (column != null) {
                column.setPrimaryKey(true);
            }
        }
    }
}
