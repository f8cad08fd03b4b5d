/*
 * Models one table of a class: its identity (name, schema, class id, parent class id, temporary
 * type), its ordered columns, indexes, foreign keys, check constraints, views, triggers, triggers
 * to drop, and its partitioning. Every collection keeps insertion order and is searched by linear
 * scan, mostly ignoring case. Check constraints, views, triggers, drop triggers and partitions are
 * returned live, so callers can change them directly; columns, indexes and foreign keys are handed
 * out as new arrays. Primary key membership is read from each column's own flag and is not stored
 * on the table.
 */
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.model.trigger.Trigger;

/**
 * A table of the model: the table of class classId ("Z#" + classId), with its columns, indexes,
 * foreign keys, check constraints, the views that use it, its triggers and partitions.
 */
public class Table {

    /**
     * Compared ignoring case, against primary key column names and through findColumn.
     */
    private static final String ROWID = "ROWID";

    private String name;
    private String schema;
    private String classId;
    private String parentClassId;
    private String tempType;
    private String partitionBy;
    /**
     * Iteration gives partitions in insertion order. Putting a name that is already present
     * replaces its bound and keeps its place.
     */
    private final LinkedHashMap<String, String> partitions = new LinkedHashMap<>();
    private final List<Column> columns = new ArrayList<>();
    private final List<Index> indices = new ArrayList<>();
    private final List<ForeignKey> foreignKeys = new ArrayList<>();
    private final List<CheckConstraint> checkConstraints = new ArrayList<>();
    private final List<ViewDdl> viewDdls = new ArrayList<>();
    private final List<ExistingTrigger> triggers = new ArrayList<>();
    private final List<NonExistingTrigger> dropTriggers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getParentClassId() {
        return parentClassId;
    }

    public void setParentClassId(String parentClassId) {
        this.parentClassId = parentClassId;
    }

    /** Temporary-table type of the class, null for an ordinary table. */
    public String getTempType() {
        return tempType;
    }

    public void setTempType(String tempType) {
        this.tempType = tempType;
    }

    /** True when the table's key column is ROWID (its primary key, or without one, a ROWID column). */
    public Boolean isRowIdTable() {
        // Example: a primary key on ID plus a separate ROWID column gives false, because the
        // ROWID-column fallback is used only when the table has no primary key at all.
        Column[] pk = getPrimaryKeyColumns();
        if (pk.length == 0) {
            return findColumn(ROWID) != null;
        }
        for (Column column : pk) {
            if (ROWID.equalsIgnoreCase(column.getName())) {
                return true;
            }
        }
        return false;
    }

    // columns

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int idx) {
        return columns.get(idx);
    }

    public Column[] getColumns() {
        return columns.toArray(new Column[0]);
    }

    public int getColumnIndex(Column column) {
        // Returns -1 when the column is not in the list, as List.indexOf does.
        return columns.indexOf(column);
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void addColumn(int idx, Column column) {
        columns.add(idx, column);
    }

    public void addColumns(Collection<Column> columns) {
        this.columns.addAll(columns);
    }

    public void removeColumn(Column column) {
        // Removes the first equal column, if there is one; indexes and foreign keys that name it
        // are left as they are.
        columns.remove(column);
    }

    public void removeAllColumns() {
        columns.clear();
    }

    /** Case-insensitive lookup by column name. */
    public Column findColumn(String name) {
        return findColumn(name, false);
    }

    public Column findColumn(String name, boolean caseSensitive) {
        for (Column column : columns) {
            if (caseSensitive ? column.getName().equals(name) : column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    public Column[] getPrimaryKeyColumns() {
        // Recomputed on each call by filtering columns in table order, so key columns come out in
        // column order.
        return columns.stream().filter(Column::isPrimaryKey).toArray(Column[]::new);
    }

    public int getPrimaryKeyColumnCount() {
        return (int) columns.stream().filter(Column::isPrimaryKey).count();
    }

    // indexes

    public int getIndexCount() {
        return indices.size();
    }

    public Index getIndex(int idx) {
        return indices.get(idx);
    }

    public Index[] getIndices() {
        return indices.toArray(new Index[0]);
    }

    public void addIndex(Index index) {
        indices.add(index);
    }

    public void removeIndex(Index index) {
        indices.remove(index);
    }

    /** Case-insensitive lookup by index name. */
    public Index findIndex(String name) {
        return findIndex(name, false);
    }

    public Index findIndex(String name, boolean caseSensitive) {
        for (Index index : indices) {
            // Checking name first means a null name matches nothing. Using the index name as the
            // argument means an index with a null name is skipped rather than dereferenced.
            if (name != null && (caseSensitive ? name.equals(index.getName()) : name.equalsIgnoreCase(index.getName()))) {
                return index;
            }
        }
        return null;
    }

    /** True when some index has a column of this name (quotes ignored, case-insensitive). */
    public boolean isExistsIndexWithColumn(String columnName) {
        // columnName must not be null. Example: "\"C_DATE\"" matches an index column named c_date,
        // because all double quotes are stripped from both sides before the case-insensitive
        // compare.
        String bare = columnName.replace("\"", "");
        for (Index index : indices) {
            for (IndexColumn column : index.getColumns()) {
                // Index columns with a null name are skipped.
                if (column.getName() != null && bare.equalsIgnoreCase(column.getName().replace("\"", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    // foreign keys

    public ForeignKey getForeignKey(int idx) {
        return foreignKeys.get(idx);
    }

    public ForeignKey[] getForeignKeys() {
        return foreignKeys.toArray(new ForeignKey[0]);
    }

    public void addForeignKey(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey);
    }

    public void removeForeignKey(ForeignKey foreignKey) {
        foreignKeys.remove(foreignKey);
    }

    /** The foreign key of the same name. */
    public ForeignKey findForeignKey(ForeignKey key) {
        // Matches by name only and ignores case; the references of the keys are not compared.
        return findForeignKey(key.getName(), false);
    }

    public ForeignKey findForeignKey(ForeignKey key, boolean caseSensitive) {
        return findForeignKey(key.getName(), caseSensitive);
    }

    /** Case-insensitive lookup by name. */
    public ForeignKey findForeignKey(String name) {
        return findForeignKey(name, false);
    }

    public ForeignKey findForeignKey(String name, boolean caseSensitive) {
        for (ForeignKey fk : foreignKeys) {
            // Null handling is the same as in findIndex.
            if (name != null && (caseSensitive ? name.equals(fk.getName()) : name.equalsIgnoreCase(fk.getName()))) {
                return fk;
            }
        }
        return null;
    }

    // check constraints

    public List<CheckConstraint> getCheckConstraints() {
        return checkConstraints;
    }

    public void addCheckConstraint(CheckConstraint constraint) {
        checkConstraints.add(constraint);
    }

    /** Removes the constraint of the same name. */
    public void removeCheckConstraint(CheckConstraint constraint) {
        // Removes every constraint whose name matches, ignoring case, not just the first. Stored
        // constraints must have non-null names.
        checkConstraints.removeIf(c -> c.getName().equalsIgnoreCase(constraint.getName()));
    }

    public CheckConstraint findCheckConstraint(String name) {
        // Returns the first match in list order, or null when there is none.
        return checkConstraints.stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // views

    public List<ViewDdl> getViewDdls() {
        return viewDdls;
    }

    /** Replaces a view of the same name. */
    public void addViewDdl(ViewDdl view) {
        // Removing first keeps at most one view per name, ignoring case. A replaced view moves to
        // the end of the list.
        removeViewDdl(view);
        viewDdls.add(view);
    }

    public void removeViewDdl(ViewDdl view) {
        viewDdls.removeIf(v -> v.getName().equalsIgnoreCase(view.getName()));
    }

    public ViewDdl findViewDdl(String name) {
        return viewDdls.stream().filter(v -> v.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // triggers

    public List<ExistingTrigger> getTriggers() {
        return triggers;
    }

    public ExistingTrigger findTrigger(String name) {
        return triggers.stream().filter(t -> t.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void addTrigger(ExistingTrigger trigger) {
        // No name check here, so a second trigger with the same name can be added; updateTrigger
        // replaces instead.
        triggers.add(trigger);
    }

    /** Removes the trigger of the same name; null does nothing. */
    public void removeTrigger(Trigger trigger) {
        if (trigger != null) {
            // Takes any Trigger, so passing a drop trigger removes the existing trigger of the
            // same name.
            triggers.removeIf(t -> t.getName().equalsIgnoreCase(trigger.getName()));
        }
    }

    /** Replaces the trigger of the same name, or adds it. */
    public void updateTrigger(ExistingTrigger trigger) {
        removeTrigger(trigger);
        // Remove-then-add moves a replaced trigger to the end of the list.
        triggers.add(trigger);
    }

    /** Triggers to drop from the table. */
    public List<NonExistingTrigger> getDropTriggers() {
        return dropTriggers;
    }

    public void addDropTrigger(NonExistingTrigger trigger) {
        // No name check, so the same trigger name can be queued for drop more than once.
        dropTriggers.add(trigger);
    }

    // partitions

    /** The clause after PARTITION BY, e.g. RANGE ("C_DATE"); null when not partitioned. */
    public String getPartitionBy() {
        return partitionBy;
    }

    public void setPartitionBy(String partitionBy) {
        this.partitionBy = partitionBy;
    }

    /** Partition table name -> its bound clause (FOR VALUES ...). */
    public LinkedHashMap<String, String> getPartitions() {
        // Live map: callers add or change partitions through it.
        return partitions;
    }
}
