/*
 * Sets a primary key on a table that has none, holding the key columns of the desired table.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

public class AddPrimaryKeyChange extends TableChangeImplBase implements IPrimaryKeyChange {

    private final Column[] primaryKeyColumns;

    public AddPrimaryKeyChange(Table table, Column[] primaryKeyColumns) {
        super(table);
        this.primaryKeyColumns = primaryKeyColumns;
    }

    public Column[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The key exists only as flags on columns: each named column is looked up with false as
        // the case flag and marked as part of the key.
        for (Column column : primaryKeyColumns) {
            table.findColumn(column.getName(), false).setPrimaryKey(true);
        }
    }
}
