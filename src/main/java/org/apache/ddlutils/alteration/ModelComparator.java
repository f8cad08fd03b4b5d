/*
 * Builds the ordered list of changes that turn a current model into a desired one. compare walks
 * the desired tables twice. The first pass finds column and primary key changes and records which
 * current tables get column definition changes; the second pass uses that record to decide whether
 * views must be recreated. PlatformInfo decides whether NOT NULL constraints and indexes are
 * postponed, and whether differing existing user indexes and checks are skipped.
 */
package org.apache.ddlutils.alteration;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.alteration.trigger.RemoveTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.TriggerImplemented;
import org.apache.ddlutils.alteration.trigger.remove.RemoveLogTriggerDdlChange;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.model.trigger.log.LoggingDropTrigger;

/**
 * Compares the current model with the desired one table by table. Tables, columns and primary
 * keys come first, then indexes, foreign keys, check constraints, views, triggers and partitions.
 * Changes of an existing table carry the current table, AddTableChange the desired one. Tables
 * missing from the desired model give no change.
 */
public class ModelComparator {

    /**
     * Supplies the apply mode and the flag that skips existing user indexes and check constraints.
     */
    private final PlatformInfo platformInfo;
    private final TableDefinitionChangesPredicate predicate;
    /**
     * Used for table, column, index and foreign key lookups and in sameName; check constraints,
     * views and triggers are looked up by name alone.
     */
    private final boolean caseSensitive;
    private boolean canDropPrimaryKeyColumns = true;

    public ModelComparator(PlatformInfo platformInfo, TableDefinitionChangesPredicate predicate, boolean caseSensitive) {
        this.platformInfo = platformInfo;
        this.predicate = predicate;
        this.caseSensitive = caseSensitive;
    }

    /** When false, a primary key column missing from the desired table is kept. */
    public void setCanDropPrimaryKeyColumns(boolean canDropPrimaryKeyColumns) {
        this.canDropPrimaryKeyColumns = canDropPrimaryKeyColumns;
    }

    public List<ModelChange> compare(Database current, Database desired) {
        List<ModelChange> changes = new ArrayList<>();
        // Current tables that get a ColumnDefinitionChange or a PostponedColumnChange; their views
        // are dropped and created again.
        Set<Table> columnsChanged = new HashSet<>();
        for (Table table : desired.getTables()) {
            Table cur = current.findTable(table.getName(), caseSensitive);
            if (cur == null) {
                changes.add(new AddTableChange(table));
            } else {
                List<TableChange> tableChanges = compareColumns(cur, table);
                // there is no table rebuild: changes the platform cannot make in place are kept too
                predicate.areSupported(cur, tableChanges);
                changes.addAll(tableChanges);
                if (tableChanges.stream().anyMatch(c -> c instanceof ColumnDefinitionChange || c instanceof PostponedColumnChange)) {
                    columnsChanged.add(cur);
                }
            }
        }
        // Each key is an upper-cased view name prefixed with - for a drop or + for an add; a
        // Set.add that returns false is what suppresses a repeat.
        Set<String> views = new HashSet<>();
        // Maps each upper-cased view name to an add change carrying the dropped current DDL, in
        // the order the views were dropped.
        Map<String, ModelChange> dropped = new LinkedHashMap<>();
        for (Table table : desired.getTables()) {
            Table cur = current.findTable(table.getName(), caseSensitive);
            // For a new table the changes target the desired table itself, so each of its indexes,
            // foreign keys, checks, views and partitions yields an add change, as do its
            // implemented triggers.
            Table target = cur == null ? table : cur;
            compareIndexes(changes, target, cur, table);
            compareForeignKeys(changes, target, cur, table);
            compareChecks(changes, target, cur, table);
            // contains(cur) is false for a new table, because the set holds only current tables.
            compareViews(changes, target, cur, table, columnsChanged.contains(cur), views, dropped);
            compareTriggers(changes, target, cur, table);
            comparePartitions(changes, target, cur, table);
        }
        // Runs after all tables, so restored views come last, and a view is skipped when some
        // desired table already added the same name.
        dropped.forEach((name, change) -> {
            if (views.add("+" + name)) {
                changes.add(change);
            }
        });
        return changes;
    }

    private boolean isPostponed() {
        // A null apply mode counts as not postponed.
        return platformInfo.getApplyMode() != null && platformInfo.getApplyMode().isPostponed();
    }

    private boolean sameName(String a, String b) {
        // Two nulls match each other; a null never matches a name.
        return a == null ? b == null : caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    /**
     * Returns one table's column and key changes in this order: removals, then additions and
     * definition changes in desired column order, then the primary key change.
     */
    private List<TableChange> compareColumns(Table cur, Table table) {
        List<TableChange> changes = new ArrayList<>();
        for (Column column : cur.getColumns()) {
            if (table.findColumn(column.getName(), caseSensitive) == null && (canDropPrimaryKeyColumns || !column.isPrimaryKey())) {
                changes.add(new RemoveColumnChange(cur, column));
            }
        }
        Column[] columns = table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            Column old = cur.findColumn(column.getName(), caseSensitive);
            if (old == null) {
                // the next desired column that already exists; null when the column is appended
                Column next = null;
                // Example: with current columns [A, C] and desired [A, B, C], the previous column
                // for B is A and the scan finds C as the next one.
                for (int j = i + 1; j < columns.length && next == null; j++) {
                    next = cur.findColumn(columns[j].getName(), caseSensitive);
                }
                // postponed mode: added nullable, its NOT NULL stored as a postponed action
                boolean postpone = isPostponed() && column.isRequired();
                // The desired column is cloned before its flag is cleared, so the desired model
                // keeps NOT NULL; when not postponing, added is the desired column itself and
                // setRequired leaves it unchanged.
                Column added = postpone ? new CloneHelper().clone(column) : column;
                added.setRequired(!postpone && column.isRequired());
                // The previous column is taken from the desired model even when it is new itself;
                // if that name is not yet in the model when the change is applied, apply falls
                // back to the next column.
                changes.add(new AddColumnChange(cur, added, i > 0 ? columns[i - 1] : null, next));
                if (postpone) {
                    changes.add(new PostponedColumnChange(cur, column, false));
                }
                continue;
            }
            // In postponed mode, a nullable column that becomes NOT NULL gets only a
            // PostponedColumnChange for that flag, not a definition change.
            boolean postponeNotNull = isPostponed() && column.isRequired() && !old.isRequired();
            // Defaults are compared after trim, so " 0 " equals "0" and a blank default equals
            // none.
            if (!sameType(old, column) || !Objects.equals(trim(old.getDefaultValue()), trim(column.getDefaultValue()))
                    || old.isRequired() != column.isRequired() && !postponeNotNull) {
                changes.add(new ColumnDefinitionChange(cur, old, column));
            }
            if (postponeNotNull) {
                changes.add(new PostponedColumnChange(cur, column, true));
            }
        }
        // Example: an old key [ID] and a new key [ID, CODE] give a remove followed by an add.
        List<String> oldPk = pkNames(cur);
        List<String> newPk = pkNames(table);
        if (oldPk.isEmpty() && !newPk.isEmpty()) {
            changes.add(new AddPrimaryKeyChange(cur, table.getPrimaryKeyColumns()));
        } else if (!oldPk.isEmpty() && newPk.isEmpty()) {
            changes.add(new RemovePrimaryKeyChange(cur, cur.getPrimaryKeyColumns()));
        } else if (!sameNames(oldPk, newPk)) {
            // dropped and added again: the scripts have groups for these two
            changes.add(new RemovePrimaryKeyChange(cur, cur.getPrimaryKeyColumns()));
            changes.add(new AddPrimaryKeyChange(cur, table.getPrimaryKeyColumns()));
        }
        return changes;
    }

    private static String trim(String value) {
        // Turns null and blank values into null and trims all others.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** Type code, size (VARCHAR, NUMERIC) and scale. */
    private static boolean sameType(Column a, Column b) {
        // Scale is compared for every type, but size only for VARCHAR and NUMERIC, so CHAR(10) and
        // CHAR(20) with equal scale match.
        if (a.getTypeCode() != b.getTypeCode() || a.getScale() != b.getScale()) {
            return false;
        }
        boolean sized = a.getTypeCode() == Types.VARCHAR || a.getTypeCode() == Types.NUMERIC;
        return !sized || Objects.equals(trim(a.getSize()), trim(b.getSize()));
    }

    private static List<String> pkNames(Table table) {
        List<String> names = new ArrayList<>();
        for (Column column : table.getPrimaryKeyColumns()) {
            names.add(column.getName());
        }
        return names;
    }

    /**
     * Compares position by position, so the same names in another order count as different; each
     * pair goes through bare and sameName.
     */
    private boolean sameNames(List<String> a, List<String> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!sameName(bare(a.get(i)), bare(b.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private static String bare(String name) {
        // Removes every double quote, so a quoted "ID" matches ID.
        return name == null ? null : name.replace("\"", "");
    }

    private void compareIndexes(List<ModelChange> changes, Table target, Table cur, Table table) {
        // A current index whose name the desired table lacks is dropped before any index is added.
        if (cur != null) {
            for (Index index : cur.getIndices()) {
                if (table.findIndex(index.getName(), caseSensitive) == null) {
                    changes.add(new RemoveIndexChange(cur, index));
                }
            }
        }
        // Postponed index creation applies only to tables that already exist.
        boolean postponed = cur != null && isPostponed();
        for (Index index : table.getIndices()) {
            Index old = cur == null ? null : cur.findIndex(index.getName(), caseSensitive);
            // Only uniqueness and the column names, in order, are compared.
            if (old != null && sameIndex(old, index)) {
                continue;
            }
            if (old != null) {
                // When the skip flag is on, a differing existing user index is reported as skipped
                // and is neither dropped nor re-created.
                if (TypeIndex.isUserIndex(index) && platformInfo.isSkipExistsUserIndexConstraints()) {
                    changes.add(new SkippedIndexChange(target, index));
                    continue;
                }
                // Otherwise the old index gets an UpdateIndexChange and the desired index gets an
                // add change right after it.
                changes.add(new UpdateIndexChange(target, old));
            }
            changes.add(postponed ? new PostponedAddIndexChange(target, index, true) : new AddIndexChange(target, index));
        }
    }

    private boolean sameIndex(Index a, Index b) {
        List<String> names = new ArrayList<>();
        List<String> other = new ArrayList<>();
        Arrays.stream(a.getColumns()).forEach(c -> names.add(c.getName()));
        Arrays.stream(b.getColumns()).forEach(c -> other.add(c.getName()));
        return a.isUnique() == b.isUnique() && sameNames(names, other);
    }

    private void compareForeignKeys(List<ModelChange> changes, Table target, Table cur, Table table) {
        if (cur != null) {
            for (ForeignKey fk : cur.getForeignKeys()) {
                ForeignKey desired = table.findForeignKey(fk.getName(), caseSensitive);
                // A key whose columns or foreign table differ is removed and added again; foreign
                // keys have no update change.
                if (desired == null || !sameForeignKey(fk, desired)) {
                    changes.add(new RemoveForeignKeyChange(cur, fk));
                }
            }
        }
        for (ForeignKey fk : table.getForeignKeys()) {
            ForeignKey old = cur == null ? null : cur.findForeignKey(fk.getName(), caseSensitive);
            if (old == null || !sameForeignKey(old, fk)) {
                changes.add(new AddForeignKeyChange(target, fk));
            }
        }
    }

    /**
     * Example: references A to X and B to Y give [A, X, B, Y]; both these lists and the foreign
     * table names must match.
     */
    private boolean sameForeignKey(ForeignKey a, ForeignKey b) {
        List<String> names = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (Reference ref : a.getReferences()) {
            names.add(ref.getLocalColumnName());
            names.add(ref.getForeignColumnName());
        }
        for (Reference ref : b.getReferences()) {
            other.add(ref.getLocalColumnName());
            other.add(ref.getForeignColumnName());
        }
        return sameName(a.getForeignTableName(), b.getForeignTableName()) && sameNames(names, other);
    }

    private void compareChecks(List<ModelChange> changes, Table target, Table cur, Table table) {
        if (cur != null) {
            for (CheckConstraint check : cur.getCheckConstraints()) {
                if (table.findCheckConstraint(check.getName()) == null) {
                    changes.add(new RemoveCheckConstraintChange(cur, check));
                }
            }
        }
        for (CheckConstraint check : table.getCheckConstraints()) {
            CheckConstraint old = cur == null ? null : cur.findCheckConstraint(check.getName());
            // Conditions are compared after normalisation by condition, so differences only in
            // casts, spacing, brackets, quotes or case do not count.
            if (old != null && condition(old).equals(condition(check))) {
                continue;
            }
            if (old != null) {
                // Unlike the index case, the skip flag here covers every existing check, not only
                // user ones.
                if (platformInfo.isSkipExistsUserIndexConstraints()) {
                    changes.add(new SkippedCheckConstraintChange(target, check));
                    continue;
                }
                changes.add(new UpdateCheckConstraintChange(target, old));
            }
            changes.add(new AddCheckConstraintChange(target, check));
        }
    }

    /**
     * The condition without CHECK, NOT VALID, the casts PostgreSQL adds (::numeric), blanks,
     * brackets and quotes, in lower case.
     */
    private static String condition(CheckConstraint check) {
        // The multi-word type names come before [a-z_]+ because that pattern stops at a space, and
        // blanks are removed only after the casts. Example: CHECK ((amount)::numeric > 0) NOT
        // VALID becomes amount>0.
        String text = check.getCondition() == null ? "" : check.getCondition().toLowerCase()
                .replaceAll("::(character varying|double precision|timestamp with(out)? time zone|[a-z_]+)(\\[\\])?", "").replaceAll("[\\s()\"]", "");
        // "notvalid" is 8 characters long and "check" is 5; spaces are already gone, so NOT VALID
        // is matched as a single word.
        text = text.endsWith("notvalid") ? text.substring(0, text.length() - 8) : text;
        return text.startsWith("check") ? text.substring(5) : text;
    }

    /**
     * Desired views the current table lacks are added; when a column definition of the table
     * changes, its current views are dropped and the desired ones created again; a dropped view no
     * desired table creates comes back with the DDL read. Each view name gives one add and one
     * remove over the whole comparison.
     */
    private void compareViews(List<ModelChange> changes, Table target, Table cur, Table table, boolean recreate, Set<String> seen,
            Map<String, ModelChange> dropped) {
        // recreate is true only for current tables, so cur is not null here.
        if (recreate) {
            for (ViewDdl view : cur.getViewDdls()) {
                if (seen.add("-" + view.getName().toUpperCase())) {
                    changes.add(new RemoveViewDdlChange(cur, view));
                    dropped.put(view.getName().toUpperCase(), new AddViewDdlChange(cur, view));
                }
            }
        }
        for (ViewDdl view : table.getViewDdls()) {
            // findViewDdl takes only the name, while seen compares upper-cased names.
            if ((recreate || cur == null || cur.findViewDdl(view.getName()) == null) && seen.add("+" + view.getName().toUpperCase())) {
                changes.add(new AddViewDdlChange(target, view));
            }
        }
    }

    /** Only changes the platform implements (isImplemented) are kept. */
    private void compareTriggers(List<ModelChange> changes, Table target, Table cur, Table table) {
        List<TableChange> found = new ArrayList<>();
        for (ExistingTrigger trigger : table.getTriggers()) {
            // A trigger equal to the current one of the same name gives no change.
            ExistingTrigger old = cur == null ? null : cur.findTrigger(trigger.getName());
            if (old == null) {
                // The trigger builds its own add or update change, aimed at target.
                found.add(trigger.getAddChange(target, trigger));
            } else if (!trigger.equals(old)) {
                found.add(trigger.getUpdateChange(target, trigger));
            }
        }
        for (NonExistingTrigger drop : table.getDropTriggers()) {
            ExistingTrigger old = cur == null ? null : cur.findTrigger(drop.getName());
            // Drop entries for triggers the current table does not have are ignored.
            if (old != null) {
                found.add(drop instanceof LoggingDropTrigger ? new RemoveLogTriggerDdlChange(cur, drop, old) : new RemoveTriggerDdlChange(cur, drop, old));
            }
        }
        for (TableChange change : found) {
            // Every collected change must implement TriggerImplemented, or this cast throws
            // ClassCastException.
            if (((TriggerImplemented) change).isImplemented()) {
                changes.add(change);
            }
        }
    }

    private void comparePartitions(List<ModelChange> changes, Table target, Table cur, Table table) {
        Map<String, String> missing = new LinkedHashMap<>();
        for (Map.Entry<String, String> partition : table.getPartitions().entrySet()) {
            // Only names are compared, using sameName; a differing bound clause for an existing
            // partition gives no change.
            if (cur == null || cur.getPartitions().keySet().stream().noneMatch(name -> sameName(name, partition.getKey()))) {
                missing.put(partition.getKey(), partition.getValue());
            }
        }
        // All missing partitions of a table go into one change, in desired order.
        if (!missing.isEmpty()) {
            changes.add(new CreateTablePartitionsChange(target, missing));
        }
    }
}
