/*
 * Deploys one mapping of a parent class Acc, with a table-less subclass and a joined child
 * AccCard, three times into a fresh schema. After each deploy it checks the resulting triggers,
 * both by name in the catalog and by their effect on plain SQL inserts, updates and deletes. Setup
 * recreates the schema and runs the Application with -init once; each later step goes through
 * deploy, which drives DbiDeployerArchive directly in apply mode and requires it to report no
 * errors. The single test depends on its step order, because each check reads state left by the
 * statements and deploys before it.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.deployer.runner.Application;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;

/**
 * LOG, MAP, UPD (archive) and DEL triggers of a parent class with a joined child class.
 */
class TriggersTest {

    private static final String URL = System.getenv("DBI_TEST_URL");
    private static final String USER = System.getenv("DBI_TEST_USER");
    private static final String PWD = System.getenv("DBI_TEST_PWD");
    private static final String SCHEMA = System.getenv("DBI_TEST_SCHEMA") + "_h7";
    private static final String ORM = "ru.fentetec.platform.business.orm.";

    @TempDir
    static Path dir;

    @BeforeAll
    static void init() throws Exception {
        assertNotNull(URL, "DBI_TEST_URL is not set");
        sql("drop schema if exists \"" + SCHEMA + "\" cascade; create schema \"" + SCHEMA + "\"");
        // -init runs once on the empty schema, before any deploy.
        new Application().run(new String[] {"-init", "-url", URL, "-schema", SCHEMA, "-user", USER, "-pwd", PWD});
    }

    @AfterAll
    static void drop() throws Exception {
        sql("drop schema if exists \"" + SCHEMA + "\" cascade");
    }

    @Test
    void triggersDeployAndFire() throws Exception {
        // Logging flag 11 goes on c_name, and a non-empty nameMeta also adds the two card
        // references.
        deploy("one", mapping("<meta attribute='logging'>11</meta>", ""));
        assertEquals("DEL_Z#ACC,LOG_Z#ACC,MAP_Z#ACC,MAP_Z#ACC_CARD,UPD_Z#ACC", triggers());
        // Kept to show later that an unchanged LOG trigger is not recreated.
        String logOid = query("select oid from pg_trigger where tgname = 'LOG_Z#ACC'");

        // The child row gives no c_name; the MAP trigger fills it from parent row 1.
        sql("insert into \"Z#ACC\" (id, c_name, c_sum) values (1, 'a', 10); insert into \"Z#ACC_CARD\" (id, c_no) values (1, 'n1')");
        assertEquals("a", query("select c_name from \"Z#ACC_CARD\""), "the mapped attribute is taken on insert");
        sql("update \"Z#ACC\" set c_name = 'b'");
        assertEquals("b", query("select c_name from \"Z#ACC_CARD\""), "and follows its source");
        // The journal keeps the value from before the change, so renaming a to b leaves the single
        // row NAME=a.
        assertEquals("NAME=a", query("select string_agg(qual || '=' || value, ',') from audit_journal"));
        assertEquals("null", query("select c_x from \"Z#ACC\""), "the table-less subclass's column is in its parent's table");
        sql("update \"Z#ACC\" set c_sum = 11");
        // Still one row after the sum change, because logging 1C on c_sum adds nothing.
        assertEquals("1", query("select count(*) from audit_journal"), "c_sum (1C) is not logged");
        // Three reference changes: c_card from null to 1, c_card from 1 to null, and c_card2 from
        // null to 1.
        sql("update \"Z#ACC\" set c_card = 1; update \"Z#ACC\" set c_card = null, c_card2 = 1");
        // Ordered by id and qual, each row holds the old value: a null reference logs an empty id
        // with the class id, and row 1 logs its id, the class id and n1, its c_no, the child's
        // key-attr NO.
        assertEquals("CARD=.ACC_CARD.,CARD=1.ACC_CARD.n1,CARD2=.ACC_CARD.", query("select string_agg(qual || '=' || value, ','"
                + " order by id, qual) from audit_journal where qual like 'CARD%'"), "a null reference shows no other column's name");
        // Two archive rows hold old states: "a 10" from the rename and "b 10" from the sum change;
        // the card updates add none.
        assertEquals("a 10,b 10", query("select string_agg(c_name || ' ' || c_sum, ',' order by arc_time, c_name) from \"Z#ACC#ARC\""));
        assertEquals(USER, query("select distinct arc_user from \"Z#ACC#ARC\""));

        sql("insert into \"Z#ACC\" (id, c_name, c_sum) values (2, 'x', 20); insert into \"Z#ACC_CARD\" (id) values (2);"
                + "delete from \"Z#ACC\" where id = 2");
        // Deleting parent 2 also removes child 2, leaving only child 1.
        assertEquals("1", query("select count(*) from \"Z#ACC_CARD\""), "the child row goes with its parent");

        // Narrowing the archive column makes it differ from the size 100 in the mapping for the
        // next deploy.
        sql("alter table \"Z#ACC#ARC\" alter column c_name type varchar(5)");
        Path again = deploy("again", mapping("<meta attribute='logging'>11</meta>", ""));
        assertFalse(Files.exists(again.resolve("ddl_scripts/triggers/create_triggers_log.sql")));
        assertEquals(logOid, query("select oid from pg_trigger where tgname = 'LOG_Z#ACC'"), "an equal LOG trigger stays");
        // The widening restores the size 100 given by the mapping.
        assertEquals("100", query("select character_maximum_length from information_schema.columns where table_name = 'Z#ACC#ARC'"
                + " and column_name = 'c_name' and table_schema = '" + SCHEMA + "'"), "the archive column is widened");

        // No logged column left: the LOG trigger goes; a new mapped column is filled from its source.
        deploy("last", mapping("", "<property name='sum' column='c_sum' type='java.math.BigDecimal'><meta attribute='qual'>SUM</meta>"
                + "<meta attribute='mapped-attr'>true</meta><meta attribute='mapped'>ACC</meta></property>"));
        // LOG is gone because no column with a logging flag is left; the other triggers remain.
        assertEquals("DEL_Z#ACC,MAP_Z#ACC,MAP_Z#ACC_CARD,UPD_Z#ACC", triggers());
        // The new child column is filled during deploy with parent row 1's current sum, 11 from
        // the earlier update.
        assertEquals("11", query("select c_sum from \"Z#ACC_CARD\""));
        sql("update \"Z#ACC\" set c_sum = 12");
        assertEquals("12", query("select c_sum from \"Z#ACC_CARD\""));
        // The sum change to 12 adds the third archive row even without a LOG trigger.
        assertEquals("3", query("select count(*) from \"Z#ACC#ARC\""), "c_sum is still archived");
    }

    /**
     * nameMeta goes inside c_name's property and also decides whether card and card2 are added;
     * childMore goes at the end of the joined-subclass. AccSub has no table, so its c_x lives in
     * Z#ACC.
     */
    private static String mapping(String nameMeta, String childMore) {
        return "<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">"
                + "<hibernate-mapping><class name='" + ORM + "Acc' table='Z#ACC'><meta attribute='class-id'>ACC</meta>"
                + "<id name='id' column='id' type='java.lang.Long'/>"
                + "<property name='name' column='c_name' type='java.lang.String'><meta attribute='qual'>NAME</meta>"
                + "<meta attribute='size'>100</meta><meta attribute='base-class-id'>STRING</meta>" + nameMeta + "</property>"
                + "<property name='sum' column='c_sum' type='java.math.BigDecimal'><meta attribute='qual'>SUM</meta>"
                + "<meta attribute='logging'>1C</meta><meta attribute='base-class-id'>NUMBER</meta></property>"
                + (nameMeta.isEmpty() ? "" : card("card") + card("card2"))
                + "<subclass name='" + ORM + "AccSub'><meta attribute='class-id'>ACC_SUB</meta><property name='x' column='c_x' type='java.lang.Long'/></subclass>"
                + "<joined-subclass name='" + ORM + "AccCard' table='Z#ACC_CARD'><meta attribute='class-id'>ACC_CARD</meta>"
                + "<meta attribute='key-attr'>NO</meta><key column='id'/><property name='no' column='c_no' type='java.lang.String'><meta attribute='qual'>NO</meta></property>"
                + "<property name='name' column='c_name' type='java.lang.String'><meta attribute='qual'>NAME</meta>"
                + "<meta attribute='size'>100</meta><meta attribute='mapped-attr'>true</meta><meta attribute='mapped'>ACC</meta></property>"
                + childMore + "</joined-subclass></class></hibernate-mapping>";
    }

    /** A reference to AccCard logged with flag 8 (also changes from or to null). */
    private static String card(String name) {
        // For example, card("card2") gives property card2 on column c_card2 with qual CARD2,
        // referring to AccCard (ACC_CARD) with no constraint.
        return "<property name='" + name + "' column='c_" + name + "'><meta attribute='qual'>" + name.toUpperCase() + "</meta>"
                + "<meta attribute='logging'>9</meta><meta attribute='reference_type'>REFERENCE</meta><meta attribute='unconstrained'>true</meta>"
                + "<meta attribute='reference_class'>" + ORM + "AccCard</meta><meta attribute='base-class-id'>REFERENCE</meta>"
                + "<meta attribute='target-class-id'>ACC_CARD</meta></property>";
    }

    private static Path deploy(String name, String hbm) throws Exception {
        // Each call writes a jar with one entry and no manifest; the name must be new, because
        // createDirectory fails on an existing folder.
        Path jar = dir.resolve(name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new JarEntry("ru/fentetec/platform/business/orm/Acc.hbm.xml"));
            out.write(hbm.getBytes(StandardCharsets.UTF_8));
        }
        Path folder = Files.createDirectory(dir.resolve(name));
        DbiDeployerArchive deployer = new DbiDeployerArchive();
        deployer.setConnectionDate(URL, USER, PWD, SCHEMA);
        deployer.initFileWorker(jar.toString(), true);
        deployer.setFolder(folder.toString());
        deployer.setApplyMode(true);
        // Comparing messages with an empty list puts any reported errors into the failure output.
        assertEquals(List.of(), deployer.run().stream().map(e -> e.getMessage()).toList());
        return folder;
    }

    private static String triggers() throws Exception {
        // tgisinternal leaves out the internal triggers PostgreSQL creates for constraints such as
        // foreign keys.
        return query("select string_agg(tgname, ',' order by tgname) from pg_trigger where not tgisinternal"
                + " and tgrelid in (select oid from pg_class where relnamespace = '\"" + SCHEMA + "\"'::regnamespace)");
    }

    private static String query(String select) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
            rs.next();
            // SQL NULL becomes the string "null", which the c_x check relies on.
            return String.valueOf(rs.getString(1));
        }
    }

    private static void sql(String sql) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // The semicolon-separated statements run in one execute call.
            st.execute(sql);
        }
    }

    private static Connection connect() throws Exception {
        Connection c = DriverManager.getConnection(URL, USER, PWD);
        try (Statement st = c.createStatement()) {
            // Unqualified names such as "Z#ACC" and audit_journal then resolve in SCHEMA; the
            // connection stays open for the caller's try-with-resources.
            st.execute("set search_path to \"" + SCHEMA + "\"");
        }
        return c;
    }
}
