/*
 * Produced when an existing column's type, default or NOT NULL flag differs from the desired one;
 * applying it copies the desired definition onto the column of that name in a model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Changes the definition (type, size, scale, NOT NULL, default, auto-increment) of a column:
 * changedColumn is the current column, newColumn the desired one.
 */
public class ColumnDefinitionChange extends TableChangeImplBase implements IColumnChange {

    private final Column changedColumn;
    private final Column newColumn;

    public ColumnDefinitionChange(Table table, Column changedColumn, Column newColumn) {
        super(table);
        this.changedColumn = changedColumn;
        this.newColumn = newColumn;
    }

    public Column getNewColumn() {
        return newColumn;
    }

    /**
     * Returns the desired column, so IColumnChange handlers see the target definition rather than
     * the current one.
     */
    @Override
    public Column getColumn() {
        return newColumn;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        // The column is found by its current name; its name, position and primary key flag stay as
        // they are, and only the seven attributes below are copied.
        Column column = findChangedTable(model, caseSensitive).findColumn(changedColumn.getName(), caseSensitive);
        column.setTypeCode(newColumn.getTypeCode());
        column.setSize(newColumn.getSize());
        column.setScale(newColumn.getScale());
        column.setRequired(newColumn.isRequired());
        column.setDefaultValue(newColumn.getDefaultValue());
        column.setAutoIncrement(newColumn.isAutoIncrement());
        column.setAutoIncrementSeq(newColumn.getAutoIncrementSeq());
    }
}
