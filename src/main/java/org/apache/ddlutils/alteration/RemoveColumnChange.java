/*
 * Drops a column. apply finds the model's table by the changed table's name, then finds that
 * table's column by the held column's name, and removes it.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

public class RemoveColumnChange extends TableChangeImplBase implements IColumnChange {

    private final Column column;

    public RemoveColumnChange(Table table, Column column) {
        super(table);
        this.column = column;
    }

    @Override
    public Column getColumn() {
        return column;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The model may hold its own Column objects (CloneHelper makes new ones), so the held
        // column is matched by name and caseSensitive.
        table.removeColumn(table.findColumn(column.getName(), caseSensitive));
    }
}
