/*
 * Holds a named database model as an ordered list of tables. Tables are looked up by name or by
 * class id through linear scans, and the first match in insertion order wins.
 */
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A database model: its tables in order.
 */
public class Database {

    private String name;
    /**
     * Insertion order is kept and duplicate names are not rejected, so a lookup returns the
     * earliest table of that name.
     */
    private final List<Table> tables = new ArrayList<>();

    public Database() {
    }

    public Database(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTableCount() {
        return tables.size();
    }

    public Table getTable(int idx) {
        return tables.get(idx);
    }

    public Table[] getTables() {
        // Returns a new array, so changing the array leaves the model's list as it is.
        return tables.toArray(new Table[0]);
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public void addTable(int idx, Table table) {
        tables.add(idx, table);
    }

    public void addTables(Collection<Table> tables) {
        this.tables.addAll(tables);
    }

    /** Case-insensitive lookup by table name. */
    public Table findTable(String name) {
        return findTable(name, false);
    }

    public Table findTable(String name, boolean caseSensitive) {
        for (Table table : tables) {
            // With caseSensitive false, "t1" matches a table named "T1". A null name matches
            // nothing, because both String methods return false for null.
            if (caseSensitive ? table.getName().equals(name) : table.getName().equalsIgnoreCase(name)) {
                return table;
            }
        }
        return null;
    }

    /** The table of the class with this class id. */
    public Table findTableClassName(String classId) {
        if (classId == null) {
            return null;
        }
        for (Table table : tables) {
            // classId is the receiver, so a table whose class id is null is skipped rather than
            // dereferenced.
            if (classId.equalsIgnoreCase(table.getClassId())) {
                return table;
            }
        }
        return null;
    }
}
