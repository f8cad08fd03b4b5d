/*
 * Holds a column to insert into a table together with its desired neighbours; applying it places a
 * clone of the column into the table of that name in a model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Adds a column after previousColumn (or before nextColumn; at the end when both are null).
 */
public class AddColumnChange extends TableChangeImplBase implements IColumnChange {

    private final Column newColumn;
    private final Column previousColumn;
    private final Column nextColumn;

    public AddColumnChange(Table table, Column newColumn, Column previousColumn, Column nextColumn) {
        super(table);
        this.newColumn = newColumn;
        this.previousColumn = previousColumn;
        this.nextColumn = nextColumn;
    }

    public Column getNewColumn() {
        return newColumn;
    }

    @Override
    public Column getColumn() {
        return newColumn;
    }

    public Column getNextColumn() {
        return nextColumn;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        Column column = CLONE_HELPER.clone(newColumn);
        // The neighbours belong to another model, so they are found again by name; a neighbour
        // name the table lacks counts as null.
        Column prev = previousColumn == null ? null : table.findColumn(previousColumn.getName(), caseSensitive);
        Column next = nextColumn == null ? null : table.findColumn(nextColumn.getName(), caseSensitive);
        // previousColumn wins over nextColumn. With columns [A, C], previous A gives index 0 + 1 =
        // 1 and next C gives index 1, and both yield [A, new, C]; if neither neighbour is found,
        // the column is appended.
        if (prev != null) {
            table.addColumn(table.getColumnIndex(prev) + 1, column);
        } else if (next != null) {
            table.addColumn(table.getColumnIndex(next), column);
        } else {
            table.addColumn(column);
        }
    }
}
