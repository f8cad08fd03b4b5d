/*
 * Pairs a local column with a foreign column of a foreign key. Each side is kept both as a column
 * object and as a name, so a reference can be built from names before its columns are resolved.
 */
package org.apache.ddlutils.model;

/**
 * A pair of columns of a foreign key: the local column and the column of the foreign table.
 */
public class Reference {

    private Column localColumn;
    private Column foreignColumn;
    /**
     * These names are fallbacks. A getter returns the live name of the column object when one is
     * set, and the stored name only when the object is null.
     */
    private String localColumnName;
    private String foreignColumnName;

    public Reference() {
    }

    public Reference(Column localColumn, Column foreignColumn) {
        // Going through the setters keeps the name fields in step with the columns passed in.
        setLocalColumn(localColumn);
        setForeignColumn(foreignColumn);
    }

    public Column getLocalColumn() {
        return localColumn;
    }

    public void setLocalColumn(Column localColumn) {
        this.localColumn = localColumn;
        this.localColumnName = localColumn == null ? null : localColumn.getName();
    }

    public void setForeignColumn(Column foreignColumn) {
        this.foreignColumn = foreignColumn;
        this.foreignColumnName = foreignColumn == null ? null : foreignColumn.getName();
    }

    public String getLocalColumnName() {
        return localColumn != null ? localColumn.getName() : localColumnName;
    }

    public void setLocalColumnName(String localColumnName) {
        // While a local column object is set, getLocalColumnName ignores this stored name.
        this.localColumnName = localColumnName;
    }

    public String getForeignColumnName() {
        return foreignColumn != null ? foreignColumn.getName() : foreignColumnName;
    }

    public void setForeignColumnName(String foreignColumnName) {
        this.foreignColumnName = foreignColumnName;
    }
}
