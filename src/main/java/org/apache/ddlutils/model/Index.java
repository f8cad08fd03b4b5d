/*
 * Abstract index of a table: a name, an optional system or user type, and an ordered list of index
 * columns. Subclasses fix only whether the index is unique.
 */
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table (the primary key is not one).
 */
public abstract class Index {

    private String name;
    /**
     * Null means no type is set; TypeIndex.isSysIndex then judges the index by its name.
     */
    private TypeIndex typeIndex;
    /**
     * Kept in the order of addColumn calls; getColumns hands out that order as a new array.
     */
    private final List<IndexColumn> columns = new ArrayList<>();

    public abstract boolean isUnique();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeIndex getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(TypeIndex typeIndex) {
        this.typeIndex = typeIndex;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public IndexColumn getColumn(int idx) {
        return columns.get(idx);
    }

    public IndexColumn[] getColumns() {
        return columns.toArray(new IndexColumn[0]);
    }

    public void addColumn(IndexColumn column) {
        columns.add(column);
    }
}
