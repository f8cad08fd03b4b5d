/*
 * Turns model differences into PostgreSQL DDL for a platform built on the generic PostgreSQL
 * platform. The constructor installs a dedicated builder and model reader and turns on quoted
 * identifiers. The predicate and comparator decide which table changes are handled in place, and
 * each processChange overload handles one change type. Most overloads find the affected table in
 * the current model, write SQL through the shared builder, then apply the change to that model, so
 * later changes in the same run see the updated schema. Several overloads cast the builder to
 * PostgreSql12Builder, so the builder set in the constructor must stay that type.
 */
package org.apache.ddlutils.platform.postgresql;

import java.io.IOException;

import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.ModelComparator;
import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.ddlutils.alteration.PrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChange;
import org.apache.ddlutils.alteration.RemoveColumnChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.alteration.SkippedCheckConstraintChange;
import org.apache.ddlutils.alteration.SkippedIndexChange;
import org.apache.ddlutils.alteration.TableChange;
import org.apache.ddlutils.alteration.TableDefinitionChangesPredicate;
import org.apache.ddlutils.alteration.UpdateCheckConstraintChange;
import org.apache.ddlutils.alteration.UpdateIndexChange;
import org.apache.ddlutils.alteration.trigger.AddTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.RemoveTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.UpdateTriggerDdlChange;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.CreationParameters;
import org.apache.ddlutils.platform.DefaultTableDefinitionChangesPredicate;

public class PostgreSql12Platform extends PostgreSqlPlatform {

    public static final String DATABASENAME = "ru.fentetec.platform.dbi.checker.services.ddlutils.PostgreSql12";

    public PostgreSql12Platform() {
        setSqlBuilder(new PostgreSql12Builder(this));
        setModelReader(new PostgreSql12ModelReader(this));
        PlatformInfo info = getPlatformInfo();
        // Identifiers are wrapped in double quotes and delimited mode is switched on, so
        // PostgreSQL keeps their case and reserved words can be used as names.
        info.setDelimitedIdentifiersSupported(true);
        info.setDelimiterToken("\"");
        info.setDelimiterColumnToken("");
        setDelimitedIdentifierModeOn(true);
        info.setTempTableAsDdl(true);
    }

    @Override
    protected TableDefinitionChangesPredicate getTableDefinitionChangesPredicate() {
        // The anonymous predicate answers, for one change at a time, whether this platform handles
        // it against the existing table rather than by some other route.
        return new DefaultTableDefinitionChangesPredicate() {
            @Override
            protected boolean isSupported(Table intermediateTable, TableChange change) {
                // Column removals, column definition changes and postponed column changes are
                // always accepted; each has its own processChange overload below.
                if (change instanceof RemoveColumnChange) return true;
                if (change instanceof ColumnDefinitionChange || change instanceof PostponedColumnChange) return true;
                //ALTER TABLE ADD COLUMN
                if (change instanceof AddColumnChange) {
                    // For example, a new column with a default of 0 gives false, and so does one
                    // inserted before an existing column; a column with no default and no next
                    // column gives true.
                    AddColumnChange addColumnChange = (AddColumnChange) change;
                    // only columns without a default value appended at the end can be added in place
                    return addColumnChange.getNewColumn().getDefaultValue() == null
                            && addColumnChange.getNextColumn() == null;
                }
                //ALTER TABLE PRIMARY KEY
                if (change instanceof AddPrimaryKeyChange || change instanceof RemovePrimaryKeyChange) return true;
                // Any other table change is reported as unsupported by this predicate.
                return false;
            }
        };
    }

    @Override
    protected ModelComparator getModelComparator() {
        // The comparator uses this platform's predicate, so its in-place decisions match the rules
        // above, and it has primary key column dropping disabled.
        ModelComparator comparator = new ModelComparator(getPlatformInfo(), getTableDefinitionChangesPredicate(), false);
        comparator.setCanDropPrimaryKeyColumns(false);
        return comparator;
    }

    /**
     * A changed column definition is written by having the builder recreate the column; this
     * overload writes the SQL and does not apply the change to the model.
     */
    public void processChange(Database currentModel, CreationParameters params, ColumnDefinitionChange change)
            throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        ((PostgreSql12Builder) getSqlBuilder()).recreateColumn(changedTable, change.getNewColumn(), true);
    }

    public void processChange(Database currentModel, CreationParameters params, PostponedColumnChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        // When the change asks for it, the earlier postponed entry for the same class id and
        // column qualifier is deleted before a new one is written.
        if (change.isNeedRemove()) {
            getSqlBuilder().deletePostponed(change.getClassId(), change.getColumn().getColumnQual(), null,
                    change.getActionGroupName(), change.getActionTypeName());
        }
        // The prefix and postfix calls bracket the recreated NOT NULL definition, so this order
        // must be kept for the postponed entry to be complete.
        getSqlBuilder().createPostponedPrefix(change.getClassId(), change.getColumn().getColumnQual(), null,
                change.getActionGroupName(), change.getActionTypeName());
        ((PostgreSql12Builder) getSqlBuilder()).recreateColumnNotNull(changedTable, change.getColumn(), false);
        getSqlBuilder().createPostponedPostfix();
    }

    /**
     * The current key is dropped in SQL, then the removal is applied to the model so later changes
     * no longer see the key.
     */
    public void processChange(Database currentModel, CreationParameters params, RemovePrimaryKeyChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        ((PostgreSql12Builder) getSqlBuilder()).dropPrimaryKey(changedTable);
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, PrimaryKeyChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);

        // Column names are resolved before the old key is dropped, and the lookup uses delimited
        // mode so names match the way they are quoted.
        String[] newPKColumnNames = change.getNewPrimaryKeyColumns();
        Column[] newPKColumns = new Column[newPKColumnNames.length];

        // For example, new key names ["id", "ver"] give an array holding the id column, then the
        // ver column, and createPrimaryKey receives them in that order.
        for (int colIdx = 0; colIdx < newPKColumnNames.length; colIdx++) {
            newPKColumns[colIdx] = changedTable.findColumn(newPKColumnNames[colIdx], isDelimitedIdentifierModeOn());
        }

        ((PostgreSql12Builder) getSqlBuilder()).dropPrimaryKey(changedTable);
        // The new key is created only after the old one is dropped, since a PostgreSQL table holds
        // at most one primary key.
        getSqlBuilder().createPrimaryKey(changedTable, newPKColumns);
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    @Override
    public void processChange(Database currentModel, CreationParameters params, AddIndexChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        getSqlBuilder().createIndex(changedTable, change.getNewIndex());
        // The statement is closed explicitly after the index definition, before the model is
        // updated.
        getSqlBuilder().printEndOfStatement();
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, SkippedIndexChange change)
            throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        // A skipped index is written through its own builder call, and the model is left
        // unchanged.
        getSqlBuilder().createSkippedIndex(changedTable, change.getNewIndex());
    }

    @Override
    public void processChange(Database currentModel, CreationParameters params, AddForeignKeyChange change)
            throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        // The whole model is passed because a foreign key refers to another table as well as the
        // changed one.
        getSqlBuilder().createForeignKey(currentModel, changedTable, change.getNewForeignKey());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddCheckConstraintChange change)
            throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        getSqlBuilder().createCheckConstraint(changedTable, change.getNewCheckConstraint());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, SkippedCheckConstraintChange change)
            throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        // As with skipped indexes, only SQL is written and the change is not applied to the model.
        getSqlBuilder().createSkippedCheckConstraint(changedTable, change.getNewCheckConstraint());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveCheckConstraintChange change)
            throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        getSqlBuilder().dropCheckConstraint(changedTable, change.getRemoveCheckConstraint());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, UpdateCheckConstraintChange change)
            throws IOException {
        // The cast picks the removal overload at compile time, so an update runs only that
        // drop-and-apply step here.
        processChange(currentModel, params, (RemoveCheckConstraintChange) change);
    }

    public void processChange(Database currentModel, CreationParameters params, UpdateIndexChange change)
            throws IOException {
        // As above, an index update is routed to the removal overload by the cast.
        processChange(currentModel, params, (RemoveIndexChange) change);
    }

    public void processChange(Database currentModel, CreationParameters params, AddViewDdlChange change) throws IOException {
        Table changedTable = findChangedTable(currentModel, change);
        getSqlBuilder().createViewDdl(changedTable, change.getNewViewDdl());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveViewDdlChange change)
            throws IOException {
        // Views are dropped by their DDL taken from the change, with no table lookup, and the
        // model is not updated.
        getSqlBuilder().dropViewDdl(change.getNewViewDdl());
    }

    /**
     * The generic bound lets this overload take any AddTriggerDdlChange subtype; triggers need no
     * table lookup, because the builder gets the trigger itself.
     */
    public <T extends AddTriggerDdlChange> void processChange(Database currentModel, CreationParameters params, T change) throws IOException {
        getSqlBuilder().createTrigger(change.getTrigger());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public <T extends UpdateTriggerDdlChange> void processChange(Database currentModel, CreationParameters params, T change) throws IOException {
        // Trigger updates go through a single builder call, then are applied to the model like
        // additions.
        getSqlBuilder().updateTrigger(change.getTrigger());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public <T extends RemoveTriggerDdlChange> void processChange(Database currentModel, CreationParameters params, T change) throws IOException {
        // Trigger removal drops the trigger in SQL, then applies the removal to the model.
        getSqlBuilder().dropTrigger(change.getTrigger());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }
}
