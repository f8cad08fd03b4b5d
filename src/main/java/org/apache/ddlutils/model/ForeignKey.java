package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a table; the foreign table is known by object or, when absent from the model,
 * by name only. NOT VALID when notValid is set.
 */
public class ForeignKey {

    private String name;
    private Table foreignTable;
    private String foreignTableName;
    private boolean notValid;
    private final List<Reference> references = new ArrayList<>();

    public ForeignKey() {
    }

    public ForeignKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Table getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(Table foreignTable) {
        this.foreignTable = foreignTable;
        this.foreignTableName = foreignTable == null ? null : foreignTable.getName();
    }

    public String getForeignTableName() {
        return foreignTable != null ? foreignTable.getName() : foreignTableName;
    }

    public void setForeignTableName(String foreignTableName) {
        this.foreignTableName = foreignTableName;
    }

    public boolean isNotValid() {
        return notValid;
    }

    public void setNotValid(boolean notValid) {
        this.notValid = notValid;
    }

    /** Null when there is no reference at that position. */
    public Reference getReference(int idx) {
        return idx >= 0 && idx < references.size() ? references.get(idx) : null;
    }

    public Reference[] getReferences() {
        return references.toArray(new Reference[0]);
    }

    public void addReference(Reference reference) {
        references.add(reference);
    }
}
