/*
 * Drops a table's primary key. The held columns are reported through getPrimaryKeyColumns. apply
 * clears the key flag on every column of the model's table of the same name, not only on the held
 * columns, so a key that differs from the held list is dropped as well.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

public class RemovePrimaryKeyChange extends TableChangeImplBase implements IPrimaryKeyChange {

    private final Column[] primaryKeyColumns;

    public RemovePrimaryKeyChange(Table table, Column[] primaryKeyColumns) {
        super(table);
        this.primaryKeyColumns = primaryKeyColumns;
    }

    public Column[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    /** The whole key is dropped, so no column of the table stays in it. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        for (Column column : findChangedTable(model, caseSensitive).getColumns()) {
            column.setPrimaryKey(false);
        }
    }
}
