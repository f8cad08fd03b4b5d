/*
 * Round-trip tests of the PostgreSQL 12 platform on a live database. A model of two tables is
 * turned into changes and SQL, run, read back and compared; then every kind of change is applied
 * to the model read back and its SQL is run. Each test gets a fresh connection whose current
 * schema is DBI_TEST_SCHEMA, drops the tables of TABLES before and after, and creates a temporary
 * postponed_actions table that lives only as long as that connection. The helpers column, index
 * and table build model objects; run feeds SQL through PlatformUtils.evaluateBatch, so an empty
 * result means every statement ran; createAndRead ties generation, execution and reading together.
 */
package org.apache.ddlutils.platform.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.*;
import org.apache.ddlutils.alteration.trigger.*;
import org.apache.ddlutils.model.*;
import org.apache.ddlutils.model.trigger.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** The platform against the database of DBI_TEST_URL, _USER, _PWD, _SCHEMA. */
class PostgreSqlPlatformTest {

    /**
     * These are the names readModelFromDatabase is asked for and the tables dropped around each
     * test.
     */
    private static final List<String> TABLES = List.of("Z#H3ACC", "Z#H3REF", "Z#H3PART");

    /**
     * It is given to the platform in connect, so the platform and the test reach the same database
     * and current schema.
     */
    private final PGSimpleDataSource dataSource = new PGSimpleDataSource();
    private final String schema = System.getenv("DBI_TEST_SCHEMA");
    /**
     * JUnit makes a new test object for each test method, so settings such as setChangesClasses do
     * not carry over to other tests.
     */
    private final Platform platform = new PostgreSql12Platform();
    private Connection connection;

    /** One connection, with a temporary postponed_actions of its own. */
    @BeforeEach
    void connect() throws SQLException {
        assertNotNull(System.getenv("DBI_TEST_URL"), "DBI_TEST_URL is not set");
        assertNotNull(schema, "DBI_TEST_SCHEMA is not set");
        dataSource.setUrl(System.getenv("DBI_TEST_URL"));
        dataSource.setUser(System.getenv("DBI_TEST_USER"));
        dataSource.setPassword(System.getenv("DBI_TEST_PWD"));
        // Unqualified names on this connection resolve in the test schema.
        dataSource.setCurrentSchema(schema);
        platform.setDataSource(dataSource);
        connection = dataSource.getConnection();
        // Removes what an earlier failed run may have left before anything is created.
        dropTables();
        // A temporary table is seen only by this session and comes first on its search path, so
        // statements run through this connection use it; it disappears on close.
        connection.createStatement().execute("create temporary table postponed_actions(id serial, class_id text, qual text,"
                + " index_name text, action_group text, action_type text, ddl text)");
    }

    private void dropTables() throws SQLException {
        // The names join into one quoted list, "Z#H3ACC", "Z#H3REF", "Z#H3PART"; cascade also
        // removes dependent views and keys, and dropping the function cascades to its triggers.
        connection.createStatement().execute("drop table if exists \"" + String.join("\", \"", TABLES)
                + "\" cascade; drop function if exists h3_trg_f() cascade");
    }

    @AfterEach
    void close() throws SQLException {
        dropTables();
        connection.close();
    }

    /** A size "p,s" gives the scale too; a default (or "") makes the column required. */
    private static Column column(String name, int type, String size, String defaultValue) {
        Column column = new Column();
        column.setName(name);
        column.setTypeCode(type);
        column.setSize(size);
        column.setRequired(defaultValue != null);
        column.setDefaultValue(defaultValue == null || defaultValue.isEmpty() ? null : defaultValue);
        return column;
    }

    private static Index index(Index index, String name, Column column) {
        index.setName(name);
        index.setTypeIndex(TypeIndex.byName(name));
        index.addColumn(new IndexColumn(column));
        return index;
    }

    /**
     * The name is the class id with Z#, so H3ACC gives Z#H3ACC; the first column is always made
     * the primary key, so at least one column must be given or columns[0] throws.
     */
    private static Table table(String classId, Column... columns) {
        Table table = new Table();
        table.setName("Z#" + classId);
        table.setClassId(classId);
        table.addColumns(List.of(columns));
        columns[0].setPrimaryKey(true);
        return table;
    }

    /** Two tables with every column type, keys, defaults, indexes, a NOT VALID foreign key and a check. */
    private static Database model() {
        // ID with "" is required and has no default; C_SUM with "17,2" gets precision 17 and scale
        // 2; C_NAME's default it's tests quoting.
        Table acc = table("H3ACC", column("ID", Types.NUMERIC, null, ""),
                column("C_NAME", Types.VARCHAR, "100", "it's"), column("C_SUM", Types.NUMERIC, "17,2", "0"),
                column("C_N", Types.NUMERIC, "10", null), column("C_DATE", Types.DATE, null, null),
                column("C_TS", Types.TIMESTAMP, null, null), column("C_TEXT", Types.CLOB, null, null),
                column("C_BIN", Types.BLOB, null, null));
        // Column 1 is C_NAME.
        acc.addIndex(index(new UniqueIndex(), "UX_H3ACC_NAME", acc.getColumn(1)));
        acc.addCheckConstraint(new CheckConstraint("CK_H3ACC_SUM", "C_SUM >= 0.0"));
        // The text is compared word for word with what is read back, so it must match the
        // database's own rendering.
        acc.addCheckConstraint(new CheckConstraint("CK_H3ACC_N", "C_SUM IN (0, 1) AND C_DATE BETWEEN '2000-01-01' AND '2100-01-01'"));
        Table ref = table("H3REF", column("ID", Types.NUMERIC, "38", ""), column("C_ACC", Types.NUMERIC, null, null));
        ref.addIndex(index(new NonUniqueIndex(), "Z#IX_Z#H3REF_REF#C_ACC", ref.getColumn(1)));
        ForeignKey fk = new ForeignKey("Z#FK_Z#H3REF_REF#C_ACC");
        fk.setForeignTable(acc);
        // NOT VALID must survive the round trip, or the comparison would report a change.
        fk.setNotValid(true);
        fk.addReference(new Reference(ref.getColumn(1), acc.getColumn(0)));
        ref.addForeignKey(fk);
        Database database = new Database();
        database.addTables(List.of(acc, ref));
        return database;
    }

    private List<String> run(String sql) {
        // The search path prefix makes every statement run in the schema and the final commit
        // keeps their effects; each failure becomes "message @ statement".
        return PlatformUtils.evaluateBatch(connection, platform, "SET SEARCH_PATH TO " + schema + ";\n" + sql + "\ncommit;")
                .stream().map(e -> e.getMessage() + " @ " + e.getName()).collect(Collectors.toList());
    }

    private List<String> names(List<ModelChange> changes) {
        // Simple class names give readable assertion output.
        return changes.stream().map(change -> change.getClass().getSimpleName()).collect(Collectors.toList());
    }

    /** Creates the model with the SQL of the changes from an empty one and reads it back. */
    private Database createAndRead(Database desired) {
        Database current = new Database();
        List<ModelChange> changes = PlatformUtils.getChangesForGenerateDdl(platform, current, desired);
        // An empty list means every generated statement ran without error.
        assertEquals(List.of(), run(PlatformUtils.getSqlForChanges(platform, current, changes)));
        return platform.readModelFromDatabase(schema, TABLES);
    }

    @Test
    void modelCreatedAndReadBackHasNoChanges() {
        Database read = createAndRead(model());
        // Only Z#H3ACC and Z#H3REF exist so far; Z#H3PART is created by the next test.
        assertEquals(2, read.getTableCount());
        assertEquals("C_SUM IN (0, 1) AND C_DATE BETWEEN '2000-01-01' AND '2100-01-01'",
                read.findTable("Z#H3ACC").findCheckConstraint("CK_H3ACC_N").getCondition());
        // Comparing the model read back with a freshly built model must give no change at all.
        assertEquals(List.of(), names(PlatformUtils.getChangesForGenerateDdl(platform, read, model())));

        // the change classes narrow the comparison
        Database wider = model();
        Table acc = wider.findTable("Z#H3ACC");
        acc.addColumn(column("C_NEW", Types.VARCHAR, "10", null));
        // Column 8 is C_NEW, added after the eight model columns 0 to 7.
        acc.addIndex(index(new NonUniqueIndex(), "IX_H3ACC_NEW", acc.getColumn(8)));
        // Ignoring AddIndexChange leaves only the column change.
        platform.setIgnoredChangesClasses(List.of("AddIndexChange"));
        assertEquals(List.of("AddColumnChange"), names(PlatformUtils.getChangesForGenerateDdl(platform, read, wider)));
        // The ignore list is cleared first, so the next comparison is filtered by
        // setChangesClasses alone.
        platform.setIgnoredChangesClasses(List.of());
        platform.setChangesClasses(List.of("AddIndexChange"));
        assertEquals(List.of("AddIndexChange"), names(PlatformUtils.getChangesForGenerateDdl(platform, read, wider)));
    }

    @Test
    void everyChangeKindGivesSqlThatRuns() throws SQLException {
        // The current model is the one read back from the database, so changes are made against
        // real names and types.
        Database current = createAndRead(model());
        Table acc = current.findTable("Z#H3ACC");
        Table ref = current.findTable("Z#H3REF");
        List<ModelChange> changes = new ArrayList<>();
        changes.add(new AddColumnChange(acc, column("C_NEW", Types.VARCHAR, "10", null), null, null));
        // C_N goes from numeric(10) to varchar(20) with the default x.
        changes.add(new ColumnDefinitionChange(acc, acc.findColumn("C_N"), column("C_N", Types.VARCHAR, "20", "x")));
        // The true flag postpones the change: C_DATE is later read back as still optional, and its
        // DDL is found among the stored actions.
        changes.add(new PostponedColumnChange(acc, column("C_DATE", Types.DATE, null, ""), true));
        Index postponed = index(new NonUniqueIndex(), "IX_H3ACC_SUM", acc.findColumn("C_SUM"));
        // Postponed too, so the index is expected to be missing after the run.
        changes.add(new PostponedAddIndexChange(acc, postponed, true));
        changes.add(new RemoveIndexChange(acc, acc.findIndex("UX_H3ACC_NAME")));
        changes.add(new UpdateIndexChange(ref, ref.getIndex(0)));
        // The same name is added back as a unique index.
        changes.add(new AddIndexChange(ref, index(new UniqueIndex(), "Z#IX_Z#H3REF_REF#C_ACC", ref.findColumn("C_ACC"))));
        changes.add(new RemoveForeignKeyChange(ref, ref.getForeignKey(0)));
        CheckConstraint check = acc.getCheckConstraints().get(0);
        changes.add(new UpdateCheckConstraintChange(acc, check));
        // A copy of the first condition under a new name, marked NOT VALID.
        CheckConstraint notValid = new CheckConstraint("CK_H3ACC_SUM2", check.getCondition());
        notValid.setNotValid(true);
        changes.add(new AddCheckConstraintChange(acc, notValid));
        // The primary key of Z#H3REF is dropped and then added again on ID.
        changes.add(new RemovePrimaryKeyChange(ref, ref.getPrimaryKeyColumns()));
        changes.add(new AddPrimaryKeyChange(ref, new Column[] {column("ID", Types.NUMERIC, null, null)}));
        changes.add(new PrimaryKeyChange(acc, new String[] {"id", "c_sum"}));
        changes.add(new AddViewDdlChange(acc, new ViewDdl("V_H3ACC", "CREATE OR REPLACE VIEW \"V_H3ACC\" AS SELECT ID FROM \"Z#H3ACC\"")));
        // Removing needs only the view name, so the DDL is left empty.
        changes.add(new RemoveViewDdlChange(acc, new ViewDdl("V_H3ACC", "")));
        // A trigger carrying its function's DDL; it is added, updated and removed in that order.
        ExistingTrigger trigger = TriggerFactory.createTrigger("USR_H3ACC",
                "CREATE TRIGGER \"USR_H3ACC\" BEFORE INSERT ON \"Z#H3ACC\" FOR EACH ROW EXECUTE FUNCTION h3_trg_f();",
                "CREATE OR REPLACE FUNCTION h3_trg_f() RETURNS trigger LANGUAGE plpgsql AS $function$ begin return new; end; $function$");
        changes.add(new AddTriggerDdlChange(acc, trigger));
        changes.add(new UpdateTriggerDdlChange(acc, trigger));
        changes.add(new RemoveTriggerDdlChange(acc, TriggerFactory.createDropTrigger("USR_H3ACC", "DROP TRIGGER \"USR_H3ACC\" ON \"Z#H3ACC\""), trigger));
        changes.add(new RemoveColumnChange(acc, acc.findColumn("C_BIN")));
        Table part = table("H3PART", column("ID", Types.NUMERIC, null, ""), column("C_DATE", Types.DATE, null, ""));
        // PostgreSQL requires a primary key on a partitioned table to include the partition key
        // column, so C_DATE joins ID.
        part.getColumn(1).setPrimaryKey(true);
        part.setPartitionBy("RANGE (C_DATE)");
        part.getPartitions().put("Z#H3PART_2024", "FOR VALUES FROM ('2024-01-01') TO ('2025-01-01')");
        changes.add(new AddTableChange(part));
        // Listed after AddTableChange, so the partition is created once its parent exists.
        changes.add(new CreateTablePartitionsChange(part, part.getPartitions()));
        Table temp = table("H3TMP", column("ID", Types.NUMERIC, null, ""));
        // Temporary, with a non-unique index.
        temp.setTempType("DELETE");
        changes.add(new AddTableChange(temp));
        changes.add(new AddIndexChange(temp, index(new NonUniqueIndex(), "IX_H3TMP", temp.getColumn(0))));

        assertEquals(List.of(), run(PlatformUtils.getSqlForChanges(platform, current, changes)));
        // A skipped index gives no SQL, only one line of kind, class id and index name.
        assertEquals("INDEX;H3ACC;IX_H3ACC_SUM" + System.lineSeparator(),
                PlatformUtils.getSqlForChanges(platform, current, List.of(new SkippedIndexChange(acc, postponed))));
        // the current column is found whatever the case of its name; a shorter varchar gets no cast
        assertEquals("ALTER TABLE \"Z#H3ACC\" ALTER COLUMN C_NAME TYPE varchar(50);", PlatformUtils.getSqlForChanges(platform, current,
                List.of(new ColumnDefinitionChange(acc, acc.findColumn("C_NAME"), column("C_NAME", Types.VARCHAR, "50", "it's")))).trim());
        // A check naming a column the table lacks is still written into the SQL word for word.
        assertTrue(PlatformUtils.getSqlForChanges(platform, current, List.of(new AddCheckConstraintChange(acc,
                new CheckConstraint("CK_H3ACC_AT", "CHECKED_AT > C_DATE")))).contains("CHECK (CHECKED_AT > C_DATE)"));
        // postponed statements are stored, not run; the temporary table is DDL only
        Database read = platform.readModelFromDatabase(schema, TABLES);
        // Z#H3ACC, Z#H3REF and the new Z#H3PART.
        assertEquals(3, read.getTableCount());
        assertFalse(read.findTable("Z#H3ACC").findColumn("C_DATE").isRequired());
        assertNull(read.findTable("Z#H3ACC").findIndex("IX_H3ACC_SUM"));
        assertEquals("Z#H3TMP", platform.getCreateDDLChangeChanges().get(0).getTableName());
        // The temporary table's CREATE comes first, followed by the stored postponed DDL.
        List<String> stored = new ArrayList<>(List.of(platform.getCreateDDLChangeChanges().get(0).getCreateTableSql()));
        // The stored DDL has no terminator, so ';' is appended; ordering by id keeps the order in
        // which the statements were stored.
        try (ResultSet rs = connection.createStatement().executeQuery("select ddl || ';' from postponed_actions order by id")) {
            while (rs.next()) {
                stored.add(rs.getString(1));
            }
        }
        // The temporary table plus the two postponed statements for C_DATE and IX_H3ACC_SUM.
        assertEquals(3, stored.size());
        // Running them shows that the DDL which was kept rather than run is valid.
        assertEquals(List.of(), run(String.join("\n", stored)));
    }

    @Test
    void evaluateBatchReturnsFailingStatements() {
        // The batch must split only at semicolons outside string literals, quoted identifiers,
        // comments and dollar-quoted blocks; of these statements only 1/0 fails.
        List<DBIElementException> errors = PlatformUtils.evaluateBatch(connection, platform,
                "select 'a;b', \"C;\" from (select 1 as \"C;\") t; -- not; a statement\n"
                        + "select 1/0;\ndo $$ begin perform ';'; end $$;\n/* ; */ commit;\n");
        // A failure is named by its statement text, without the trailing ';'.
        assertEquals(List.of("select 1/0"), errors.stream().map(DBIElementException::getName).collect(Collectors.toList()));
    }
}
