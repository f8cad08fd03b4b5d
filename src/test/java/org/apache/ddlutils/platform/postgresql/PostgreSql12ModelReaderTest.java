/*
 * Integration test of the PostgreSQL 12 model reader against a live database. A one-time setup
 * builds a fresh schema, named after DBI_TEST_SCHEMA with a "_reader" suffix, holding tables,
 * indexes, NOT VALID constraints, triggers, chained views and a range-partitioned table. The tests
 * read that schema back through the reader and assert on the resulting model. All tests share the
 * static connection and schema, so the setup must run first, and the teardown drops the schema
 * with cascade before it closes the connection.
 */
package org.apache.ddlutils.platform.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.trigger.log.LoggingTrigger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PostgreSql12ModelReaderTest {

    /**
     * Opened in createObjects and kept open for both tests; it is closed only in dropSchema.
     */
    private static Connection connection;
    private static String schema;

    @BeforeAll
    static void createObjects() throws Exception {
        String url = System.getenv("DBI_TEST_URL");
        assertNotNull(url, "DBI_TEST_URL is not set");
        connection = DriverManager.getConnection(url, System.getenv("DBI_TEST_USER"), System.getenv("DBI_TEST_PWD"));
        // The suffix keeps these objects apart from anything created directly in DBI_TEST_SCHEMA.
        schema = System.getenv("DBI_TEST_SCHEMA") + "_reader";
        // Quoting keeps the schema name in its exact case in every statement below.
        String s = '"' + schema + '"';
        try (Statement st = connection.createStatement()) {
            // Dropping first means a schema left behind by an earlier failed run cannot make the
            // create fail.
            st.execute("drop schema if exists " + s + " cascade");
            st.execute("create schema " + s);
            // Every unqualified name in the statements that follow is created in the new schema.
            st.execute("set search_path = " + s);
            st.execute("create table \"Z#REF\" (\"ID\" numeric primary key)");
            // 'it''s' is the SQL escape for it's, which the test expects back, unquoted, as the
            // default of C_NAME.
            st.execute("create table \"Z#ACC\" (\"ID\" numeric(38) primary key, \"C_NAME\" varchar(100) default 'it''s',"
                    + " \"C_SUM\" numeric(17,2) default -1, \"C_D\" date, \"C_T\" timestamp, \"C_TX\" text, \"C_B\" bytea,"
                    + " \"C_REF\" numeric not null, constraint \"CH_SUM\" check (\"C_SUM\" >= 0))");
            // Unique, with a Z# prefix and two columns; the test expects TypeIndex.SYS and the
            // column order kept.
            st.execute("create unique index \"Z#IX_ACC_NAME\" on \"Z#ACC\" (\"C_NAME\", \"C_SUM\")");
            // Without the prefix, the test expects TypeIndex.USER and a non-unique index.
            st.execute("create index \"IX_ACC_D\" on \"Z#ACC\" (\"C_D\")");
            // NOT VALID skips checking the existing rows; the reader is expected to report the
            // flag on the foreign key.
            st.execute("alter table \"Z#ACC\" add constraint \"FK_ACC_REF\" foreign key (\"C_REF\") references \"Z#REF\" not valid");
            st.execute("alter table \"Z#ACC\" add constraint \"CH_D\" check (\"C_D\" > '2000-01-01') not valid");
            // Returning new lets the insert go on; both triggers below share this function.
            st.execute("create function f_log() returns trigger language plpgsql as $function$ begin return new; end $function$");
            st.execute("create trigger \"LOG_ACC\" after insert on \"Z#ACC\" for each row execute function f_log()");
            st.execute("create view \"V_ACC\" as select a.\"ID\" from \"Z#ACC\" a join \"Z#REF\" r on r.\"ID\" = a.\"C_REF\"");
            // V_ACC2 reads only V_ACC, yet the test expects to find it under Z#ACC.
            st.execute("create view \"V_ACC2\" as select * from \"V_ACC\"");
            // Unquoted, so PostgreSQL stores this trigger name in lower case as t.
            st.execute("create trigger t after insert on \"Z#ACC\" for each row execute function f_log()");
            // Partitioned parent; its partition below is expected only in the parent's partition
            // map, not as a table.
            st.execute("create table \"Z#PRT\" (\"C_DATE\" date) partition by range (\"C_DATE\")");
            st.execute("create table \"Z#PRT_2024\" partition of \"Z#PRT\" for values from ('2024-01-01') to ('2025-01-01')");
            // No Z# prefix, and the test expects no class id for this table.
            st.execute("create table plain (a integer)");
        }
    }

    @AfterAll
    static void dropSchema() throws Exception {
        // Null when setup failed before connecting, for example when DBI_TEST_URL is missing.
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("drop schema if exists \"" + schema + "\" cascade");
            }
            connection.close();
        }
    }

    /**
     * With no names the reader takes every table of the schema; given names limit it to those, as
     * readsTheGivenTablesOnly checks.
     */
    private static Database read(String... names) throws Exception {
        return new PostgreSql12ModelReader(new PostgreSql12Platform()).readTables(connection, schema, List.of(names));
    }

    @Test
    void readsTablesWithTheirObjects() throws Exception {
        Database db = read();
        // Four tables: Z#REF, Z#ACC, Z#PRT and plain; the partition Z#PRT_2024 is not counted.
        assertEquals(4, db.getTableCount());
        assertNull(db.findTable("Z#PRT_2024", true));
        assertNull(db.findTable("plain", true).getClassId());

        Table acc = db.findTable("Z#ACC", true);
        // The class id is the table name without Z#, so Z#ACC gives ACC.
        assertEquals("ACC", acc.getClassId());
        Column id = acc.findColumn("ID", true);
        assertTrue(id.isPrimaryKey());
        assertEquals("ACC", id.getClassId());
        // numeric(38) keeps its precision as the size "38", while the bare numeric of C_REF has a
        // null size.
        assertEquals("38", id.getSize());
        // describe joins type, size, scale and default, so varchar(100) default 'it''s' reads as
        // "VARCHAR 100 0 it's".
        assertEquals("VARCHAR 100 0 it's", describe(acc, "C_NAME"));
        assertEquals("NUMERIC 17 2 -1", describe(acc, "C_SUM"));
        assertEquals("NUMERIC null 0 null", describe(acc, "C_REF"));
        assertEquals("DATE null 0 null", describe(acc, "C_D"));
        assertEquals("TIMESTAMP null 0 null", describe(acc, "C_T"));
        // text is read as CLOB and bytea as BLOB.
        assertEquals("CLOB null 0 null", describe(acc, "C_TX"));
        assertEquals("BLOB null 0 null", describe(acc, "C_B"));
        assertTrue(acc.findColumn("C_REF", true).isRequired());

        // Z#ACC has a primary key index as well, so a count of 2 shows that it is not listed among
        // the indexes.
        assertEquals(2, acc.getIndexCount());
        Index sys = acc.findIndex("Z#IX_ACC_NAME");
        assertTrue(sys.isUnique());
        assertEquals(TypeIndex.SYS, sys.getTypeIndex());
        assertEquals("C_SUM", sys.getColumn(1).getName());
        assertFalse(acc.findIndex("IX_ACC_D").isUnique());
        assertEquals(TypeIndex.USER, acc.findIndex("IX_ACC_D").getTypeIndex());

        ForeignKey fk = acc.findForeignKey("FK_ACC_REF");
        assertTrue(fk.isNotValid());
        // The foreign key resolves to the Z#REF table of the same model.
        assertEquals(db.findTable("Z#REF", true), fk.getForeignTable());
        assertEquals("ID", fk.getReference(0).getForeignColumnName());

        // The condition comes back in the server's normalized form, with the 0 cast to numeric,
        // not as it was written.
        assertEquals("\"C_SUM\" >= (0)::numeric", acc.findCheckConstraint("CH_SUM").getCondition());
        assertFalse(acc.findCheckConstraint("CH_SUM").isNotValid());
        assertTrue(acc.findCheckConstraint("CH_D").isNotValid());

        assertTrue(acc.findTrigger("LOG_ACC") instanceof LoggingTrigger);
        assertTrue(acc.findTrigger("LOG_ACC").getTriggerBody().endsWith(";"));

        // View DDL is rebuilt as CREATE OR REPLACE VIEW with the quoted view name.
        assertTrue(acc.findViewDdl("V_ACC").getDdl().startsWith("CREATE OR REPLACE VIEW \"V_ACC\" AS "));
        // V_ACC joins both tables, so it is attached to Z#REF as well as Z#ACC.
        assertNotNull(db.findTable("Z#REF", true).findViewDdl("V_ACC"));
        assertNotNull(acc.findViewDdl("V_ACC2"));
        // a name too short for a trigger type gives a user trigger, also in a copy
        assertNotNull(new CloneHelper().clone(db).findTable("Z#ACC", true).findTrigger("t"));

        Table prt = db.findTable("Z#PRT", true);
        // The partition key and the bound are read in the server's upper-case form, and the map
        // pairs each partition name with its bound.
        assertEquals("RANGE (\"C_DATE\")", prt.getPartitionBy());
        assertEquals(Map.of("Z#PRT_2024", "FOR VALUES FROM ('2024-01-01') TO ('2025-01-01')"), prt.getPartitions());
    }

    @Test
    void readsTheGivenTablesOnly() throws Exception {
        // Only Z#ACC is read, but its foreign key still names Z#REF, which is not in the model.
        Database db = read("Z#ACC");
        assertEquals(1, db.getTableCount());
        assertEquals("Z#REF", db.getTable(0).findForeignKey("FK_ACC_REF").getForeignTableName());
    }

    private static String describe(Table table, String name) {
        Column column = table.findColumn(name, true);
        // String concatenation prints a missing size or default as "null", which the expected
        // strings rely on.
        return column.getType() + " " + column.getSize() + " " + column.getScale() + " " + column.getDefaultValue();
    }
}
