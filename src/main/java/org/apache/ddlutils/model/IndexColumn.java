/*
 * Links an index to one of its columns, by column object and by name, together with the column's
 * ordinal position in the index.
 */
package org.apache.ddlutils.model;

/**
 * A column of an index; its name may be quoted when the column name holds '#'.
 */
public class IndexColumn {

    private Column column;
    private String name;
    private int ordinalPosition;

    public IndexColumn() {
    }

    public IndexColumn(Column column) {
        this.column = column;
        // The name is copied once. A later rename of the column does not reach getName, unlike
        // Reference, whose getters read the live column name.
        this.name = column.getName();
    }

    public IndexColumn(String name) {
        this.name = name;
    }

    public Column getColumn() {
        return column;
    }

    public void setColumn(Column column) {
        this.column = column;
        // Setting a column overwrites any name set before; setting null clears both fields.
        this.name = column == null ? null : column.getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }
}
