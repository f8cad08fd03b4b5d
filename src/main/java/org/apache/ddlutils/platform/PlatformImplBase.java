/*
 * Base of a database platform. It holds the SQL builder, model reader, data source and options,
 * compares a current model with a desired one to get a filtered list of changes, and turns those
 * changes into SQL text. getChangesSql points the builder at a StringWriter, dispatches each
 * change by reflection to the processChange overload whose third parameter type fits it most
 * closely, and detaches the writer at the end. Most handlers write SQL through the builder and
 * then apply the change to the current model, so later changes see the updated model and the order
 * of the change list matters. Temporary tables that the platform takes as DDL are collected in
 * createDDLChanges instead of being written.
 */
package org.apache.ddlutils.platform;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.ddlutils.Messages;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.CreateDDLChange;
import org.apache.ddlutils.alteration.CreateTablePartitionsChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.ModelComparator;
import org.apache.ddlutils.alteration.PostponedAddIndexChange;
import org.apache.ddlutils.alteration.RemoveColumnChange;
import org.apache.ddlutils.alteration.RemoveForeignKeyChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.TableChange;
import org.apache.ddlutils.alteration.TableDefinitionChangesPredicate;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * Base platform: each change is handed to the public processChange(Database, CreationParameters,
 * change) overload whose change parameter is the most specific type of that change.
 */
public abstract class PlatformImplBase implements Platform {

    private final PlatformInfo platformInfo = new PlatformInfo();
    private SqlBuilder sqlBuilder;
    private JdbcModelReader modelReader;
    private DataSource dataSource;
    private boolean delimitedIdentifierModeOn;
    /**
     * Simple class names of the changes to keep; null or empty keeps every change.
     */
    private List<String> changesClasses = new ArrayList<>();
    /**
     * Simple class names of the changes to drop. This filter runs after changesClasses, so a name
     * in both lists is dropped.
     */
    private List<String> ignoredChangesClasses = new ArrayList<>();
    /**
     * Filled by the AddTableChange handler with the create DDL of temporary tables. Nothing in
     * this class clears it, so entries accumulate across getChangesSql calls.
     */
    private final List<CreateDDLChange> createDDLChanges = new ArrayList<>();

    @Override
    public PlatformInfo getPlatformInfo() {
        return platformInfo;
    }

    @Override
    public SqlBuilder getSqlBuilder() {
        return sqlBuilder;
    }

    protected void setSqlBuilder(SqlBuilder sqlBuilder) {
        this.sqlBuilder = sqlBuilder;
    }

    @Override
    public JdbcModelReader getModelReader() {
        return modelReader;
    }

    @Override
    public void setModelReader(JdbcModelReader modelReader) {
        this.modelReader = modelReader;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean isDelimitedIdentifierModeOn() {
        return delimitedIdentifierModeOn;
    }

    @Override
    public void setDelimitedIdentifierModeOn(boolean delimitedIdentifierModeOn) {
        this.delimitedIdentifierModeOn = delimitedIdentifierModeOn;
    }

    @Override
    public void setChangesClasses(List<String> changesClasses) {
        // The list is stored as given; null is allowed and means no filter.
        this.changesClasses = changesClasses;
    }

    @Override
    public void setIgnoredChangesClasses(List<String> ignoredChangesClasses) {
        this.ignoredChangesClasses = ignoredChangesClasses;
    }

    @Override
    public List<CreateDDLChange> getCreateDDLChangeChanges() {
        // The live list is returned, so callers read, and may clear, the collected temporary-table
        // DDL through it.
        return createDDLChanges;
    }

    @Override
    public Database readModelFromDatabase(String schema, Collection<String> tableNames) {
        // The connection is held only for this read and closed by try-with-resources. An
        // SQLException is rethrown as an IllegalStateException with the same message and cause.
        try (Connection connection = getDataSource().getConnection()) {
            return getModelReader().readTables(connection, schema, tableNames);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    protected TableDefinitionChangesPredicate getTableDefinitionChangesPredicate() {
        // Subclasses can override this to refuse table changes they cannot make in place; the
        // default accepts every change.
        return new DefaultTableDefinitionChangesPredicate();
    }

    protected ModelComparator getModelComparator() {
        // A new comparator is built on each call, so a change of delimited identifier mode takes
        // effect at the next compare.
        return new ModelComparator(getPlatformInfo(), getTableDefinitionChangesPredicate(), isDelimitedIdentifierModeOn());
    }

    @Override
    public List<ModelChange> getChanges(Database currentModel, Database desiredModel) {
        // Filters compare getSimpleName, so filter entries are bare names such as
        // "AddColumnChange". Classes with the same simple name in different packages are treated
        // alike.
        return getModelComparator().compare(currentModel, desiredModel).stream()
                .filter(change -> changesClasses == null || changesClasses.isEmpty()
                        || changesClasses.contains(change.getClass().getSimpleName()))
                .filter(change -> ignoredChangesClasses == null
                        || !ignoredChangesClasses.contains(change.getClass().getSimpleName()))
                .collect(Collectors.toList());
    }

    @Override
    public String getChangesSql(Database currentModel, List<ModelChange> changes) {
        StringWriter writer = new StringWriter();
        getSqlBuilder().setWriter(writer);
        // One parameter object is shared by every change of this run.
        CreationParameters params = new CreationParameters();
        for (ModelChange change : changes) {
            if (!isTempTableAsDdl(change)) {
                invokeChangeHandler(currentModel, params, change);
            }
        }
        getSqlBuilder().setWriter(null);
        return writer.toString();
    }

    /** Changes of a temporary table given as DDL: only its creation is handled. */
    private boolean isTempTableAsDdl(ModelChange change) {
        // Both conditions are needed: the platform flag, and a non-null temp type on the changed
        // table. A change that is not a TableChange is never skipped here.
        return getPlatformInfo().isTempTableAsDdl() && change instanceof TableChange
                && ((TableChange) change).getChangedTable().getTempType() != null;
    }

    /** Calls the processChange overload for the most specific type of the change. */
    protected void invokeChangeHandler(Database currentModel, CreationParameters params, ModelChange change) {
        Method best = null;
        // getMethods lists only public methods, inherited ones included. A subclass can therefore
        // add public overloads for more specific change types, and they are found here.
        for (Method method : getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Example: if a subclass had overloads for ModelChange and AddColumnChange, an
            // AddColumnChange fits both. Whichever is seen first, the AddColumnChange overload
            // wins, because ModelChange is assignable from it and not the reverse. Between two
            // unrelated fitting types, the first one seen stays.
            if (method.getName().equals("processChange") && types.length == 3 && types[2].isInstance(change)
                    && (best == null || best.getParameterTypes()[2].isAssignableFrom(types[2]))) {
                best = method;
            }
        }
        if (best == null) {
            // No overload fits the change, so it is reported by its full class name.
            throw new IllegalStateException(String.format(Messages.getString("ChangeNotSupported"), change.getClass().getName()));
        }
        try {
            best.invoke(this, currentModel, params, change);
        } catch (InvocationTargetException e) {
            // The handler's own exception is unwrapped: a runtime exception is rethrown unchanged,
            // and a checked one such as IOException is wrapped in an IllegalStateException.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause.getMessage(), cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The table of the change in the model. */
    public Table findChangedTable(Database model, TableChange change) {
        // In delimited identifier mode the table name must match case-sensitively; otherwise case
        // is ignored.
        Table table = model.findTable(change.getChangedTable().getName(), isDelimitedIdentifierModeOn());
        if (table == null) {
            throw new IllegalStateException(String.format(Messages.getString("ChangedTableNotFound"), change.getChangedTable().getName()));
        }
        return table;
    }

    /**
     * Columns and primary key; a temporary table given as DDL is recorded (with its indexes) and
     * not created.
     */
    public void processChange(Database currentModel, CreationParameters params, AddTableChange change) throws IOException {
        Table table = change.getNewTable();
        // This path writes into a private StringWriter and then restores the builder's previous
        // writer, so none of this DDL reaches the getChangesSql output. The current model is not
        // updated for the table either.
        if (getPlatformInfo().isTempTableAsDdl() && table.getTempType() != null) {
            StringWriter ddl = new StringWriter();
            SqlBuilder builder = getSqlBuilder();
            Writer writer = builder.getWriter();
            builder.setWriter(ddl);
            ddl.write(builder.getCreateTableSql(table, true));
            builder.printEndOfStatement();
            for (Index index : table.getIndices()) {
                builder.createIndex(table, index);
                builder.printEndOfStatement();
            }
            builder.setWriter(writer);
            createDDLChanges.add(new CreateDDLChange(table, ddl.toString()));
            return;
        }
        // createTable gets the current model before apply adds the new table to it.
        getSqlBuilder().createTable(currentModel, table);
        // Applying after writing keeps the model in step, so later changes of the same run find
        // the new table.
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddColumnChange change) throws IOException {
        getSqlBuilder().addColumn(findChangedTable(currentModel, change), change.getNewColumn());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveColumnChange change) throws IOException {
        getSqlBuilder().dropColumn(findChangedTable(currentModel, change), change.getColumn());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddPrimaryKeyChange change) throws IOException {
        Table table = findChangedTable(currentModel, change);
        // Cloning leaves the change's own array untouched while its entries are replaced by the
        // same-named columns of the model table. A name not found there becomes null.
        Column[] columns = change.getPrimaryKeyColumns().clone();
        for (int i = 0; i < columns.length; i++) {
            columns[i] = table.findColumn(columns[i].getName(), false);
        }
        getSqlBuilder().createPrimaryKey(table, columns);
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddIndexChange change) throws IOException {
        getSqlBuilder().createIndex(findChangedTable(currentModel, change), change.getNewIndex());
        // The end of statement is printed explicitly after createIndex, as in the temporary-table
        // path.
        getSqlBuilder().printEndOfStatement();
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    /**
     * The CREATE INDEX is stored as a postponed action, not run (needRemove: the action stored
     * before is deleted first); the model keeps the table without the index.
     */
    public void processChange(Database currentModel, CreationParameters params, PostponedAddIndexChange change) throws IOException {
        Table table = findChangedTable(currentModel, change);
        Index index = change.getNewIndex();
        if (change.isNeedRemove()) {
            // The earlier stored action is deleted before the new prefix is written. Both calls
            // use the same class id, null argument, index name, group and type.
            getSqlBuilder().deletePostponed(table.getClassId(), null, index.getName(),
                    change.getActionGroupName(), change.getActionTypeName());
        }
        getSqlBuilder().createPostponedPrefix(table.getClassId(), null, index.getName(),
                change.getActionGroupName(), change.getActionTypeName());
        // createIndex writes between prefix and postfix, so its SQL becomes the body of the stored
        // action. No apply follows, so later changes in this run do not see the index in the
        // model.
        getSqlBuilder().createIndex(table, index);
        getSqlBuilder().createPostponedPostfix();
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveIndexChange change) throws IOException {
        getSqlBuilder().dropIndex(findChangedTable(currentModel, change), change.getIndex());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, AddForeignKeyChange change) throws IOException {
        // createForeignKey gets the current model as well as the table, before apply adds the key
        // to the model.
        getSqlBuilder().createForeignKey(currentModel, findChangedTable(currentModel, change), change.getNewForeignKey());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, RemoveForeignKeyChange change) throws IOException {
        getSqlBuilder().dropForeignKey(findChangedTable(currentModel, change), change.getForeignKey());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }

    public void processChange(Database currentModel, CreationParameters params, CreateTablePartitionsChange change) throws IOException {
        // Unlike the other handlers, the table comes straight from the change and not from a
        // lookup in the current model, so no ChangedTableNotFound check is made.
        getSqlBuilder().createPartitions(change.getTable(), change.getPartitions());
        change.apply(currentModel, isDelimitedIdentifierModeOn());
    }
}
