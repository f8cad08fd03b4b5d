/*
 * Runs the archive deployer end to end against a PostgreSQL database named by environment
 * variables. A one-time setup recreates two schemas and writes the same four mapping files into a
 * jar, with entries at the root, and into a war, with entries under WEB-INF/classes/. It also
 * hooks a root-logger appender that copies each formatted message into LOG. Most tests run the
 * command-line Application through deploy and then inspect the script folders it writes, the
 * catalog and LOG; two tests call DbiDeployerArchive directly. The temp dir and LOG are static, so
 * every deploy needs its own new folder name.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.deployer.runner.Application;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;

/**
 * -deploy of a jar and a war holding a parent with a child class, a reference, a collection, a
 * composite-id class and a temporary class.
 */
class DeployArchiveTest {

    private static final String ORM = "ru.fentetec.platform.business.orm.";
    private static final String URL = System.getenv("DBI_TEST_URL");
    /**
     * If DBI_TEST_SCHEMA is unset, string concatenation gives "null_h5" instead of failing.
     */
    private static final String SCHEMA = System.getenv("DBI_TEST_SCHEMA") + "_h5";
    /**
     * A separate schema lets the package-driven deploy be checked as holding exactly one table,
     * untouched by the full deploys into SCHEMA.
     */
    private static final String PCK_SCHEMA = SCHEMA + "_pck";
    /**
     * The appender from prepare fills it and deploy clears it, so assertions see only the latest
     * run's messages; all tests in the class share it.
     */
    private static final List<String> LOG = new ArrayList<>();

    /**
     * Static, so the jar and war built once in prepare stay available to every test.
     */
    @TempDir
    static Path dir;
    static Path jar;
    static Path war;

    @BeforeAll
    static void prepare() throws Exception {
        assertNotNull(URL, "DBI_TEST_URL is not set");
        // Both schemas are dropped with cascade and recreated so that leftovers from an earlier
        // run cannot sway the no-change checks.
        sql("drop schema if exists \"" + SCHEMA + "\" cascade; create schema \"" + SCHEMA + "\";"
                + "drop schema if exists \"" + PCK_SCHEMA + "\" cascade; create schema \"" + PCK_SCHEMA + "\"");
        // Acc has a numeric c_sum (precision 17, scale 2), a reference to Ref, a reference to
        // Lost, which has no mapping in the archive, an unconstrained c_items and the joined
        // subclass AccChild in Z#ACC_CH. Part has a two-column composite id and Tmp is marked as a
        // temporary table. Map.of has no fixed iteration order, so entry order in the archives is
        // unspecified.
        Map<String, String> files = Map.of(
                "Acc.hbm.xml", cls("Acc", "ACC", "<id name='id' column='id' type='java.lang.Long'/>"
                        + prop("c_sum", "java.math.BigDecimal", "<meta attribute='qual'>SUM</meta><meta attribute='precision'>17</meta>"
                                + "<meta attribute='scale'>2</meta>")
                        + ref("c_ref", "Ref") + ref("c_lost", "Lost")
                        + prop("c_items", null, "<meta attribute='qual'>ITEMS</meta><meta attribute='seq_target'>REF</meta>"
                                + "<meta attribute='unconstrained'>true</meta>")
                        + "<joined-subclass name='" + ORM + "AccChild' table='Z#ACC_CH'><meta attribute='class-id'>ACC_CH</meta>"
                        + "<key column='id'/>" + prop("c_note", "java.lang.String", "") + "</joined-subclass>"),
                "Ref.hbm.xml", cls("Ref", "REF", "<id name='id' column='id' type='java.lang.Long'/>"
                        + prop("c_code", "java.lang.String", "<meta attribute='size'>30</meta>") + prop("collection_id", "java.lang.Long", "")),
                "Part.hbm.xml", cls("Part", "PART", "<composite-id><key-property name='id' column='id' type='java.lang.Long'/>"
                        + "<key-property name='date' column='c_date' type='java.util.Date'/></composite-id>"
                        + prop("c_val", "java.lang.Long", "")),
                "Tmp.hbm.xml", cls("Tmp", "TMP", "<meta attribute='temp-type'>PRESERVE_ROWS</meta><id name='id' column='id' type='java.lang.Long'/>"
                        + prop("c_x", "java.lang.String", "")));
        jar = archive("app.jar", "", files);
        war = archive("app.war", "WEB-INF/classes/", files);
        AbstractAppender appender = new AbstractAppender("h5-test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // Attached at Level.ALL to the root logger of the current context; updateLoggers makes
        // existing loggers pick up the change.
        ctx.getConfiguration().getRootLogger().addAppender(appender, Level.ALL, null);
        ctx.updateLoggers();
    }

    @AfterAll
    static void dropSchemas() throws Exception {
        sql("drop schema if exists \"" + SCHEMA + "\" cascade; drop schema if exists \"" + PCK_SCHEMA + "\" cascade");
    }

    @Test
    void scriptsThenApplyThenNothingToChange() throws Exception {
        // createDirectory fails on an existing folder, so each folder name can be used only once
        // per class run.
        Path scripts = Files.createDirectory(dir.resolve("scripts"));
        deploy(SCHEMA, jar, scripts);
        Path tables = scripts.resolve("ddl_scripts/tables/create_tables_tbp.sql");
        assertTrue(Files.readString(tables).contains("Z#ACC_CH"));
        assertTrue(Files.exists(scripts.resolve("ddl_scripts/alter_model.sql")));
        assertFalse(exists("Z#ACC"), "without -apply nothing runs");

        deploy(SCHEMA, war, Files.createDirectory(dir.resolve("applied")), "-apply");
        for (String t : List.of("Z#ACC", "Z#ACC_CH", "Z#REF", "Z#PART")) {
            assertTrue(exists(t), t);
        }
        // c_lost is expected to be absent because its class Lost is not packed; the order follows
        // ordinal_position.
        assertEquals("[id, c_sum, c_ref, c_items]", columns("Z#ACC").toString());
        assertEquals("[id, c_note]", columns("Z#ACC_CH").toString());
        assertEquals("17,2", query("select numeric_precision || ',' || numeric_scale from information_schema.columns"
                + " where table_schema = '" + SCHEMA + "' and table_name = 'Z#ACC' and column_name = 'c_sum'"));
        // indnatts of the primary-key index counts its columns: 2, for id and c_date.
        assertEquals("2", query("select i.indnatts from pg_index i join pg_class c on c.oid = i.indrelid"
                + " where c.relname = 'Z#PART' and i.indisprimary and c.relnamespace = '" + SCHEMA + "'::regnamespace"));
        // Tmp is mapped as temporary, so no permanent relation should appear.
        assertEquals("f", query("select exists(select 1 from pg_class where relname = 'Z#TMP' and relnamespace = '" + SCHEMA + "'::regnamespace)"));
        assertTrue(LOG.stream().anyMatch(m -> m.contains(ORM + "Lost") && m.contains("Z#ACC.c_lost")), "missing class is reported");
        // One captured message must equal this exact text.
        assertTrue(LOG.contains("Ошибок: 0"), LOG.toString());
        // Counts client sessions on the same database other than the one running this query, so
        // any other client connected at that moment also makes it fail.
        assertEquals("0", query("select count(*) from pg_stat_activity where datname = current_database()"
                + " and backend_type = 'client backend' and pid <> pg_backend_pid()"), "the run closes its connections");
        // query reads only the first row; c_items is unconstrained and Lost has no table, so the
        // only key expected on Z#ACC is c_ref's key to Z#REF.
        assertEquals("Z#REF", query("select r.relname from pg_constraint k join pg_class r on r.oid = k.confrelid"
                + " where k.contype = 'f' and k.conrelid = '\"" + SCHEMA + "\".\"Z#ACC\"'::regclass"));

        Path again = Files.createDirectory(dir.resolve("again"));
        // Redeploying the same mappings into the filled schema must leave the table, index and
        // foreign-key scripts missing or blank.
        deploy(SCHEMA, jar, again, "-apply");
        for (String script : List.of("tables/create_tables_tbp.sql", "indexes/create_indexes.sql", "constraints/create_constraints_fk.sql")) {
            Path file = again.resolve("ddl_scripts/" + script);
            assertTrue(!Files.exists(file) || Files.readString(file).isBlank(), "nothing to change: " + script);
        }
    }

    @Test
    void pckDeploysTheClassItNames() throws Exception {
        Path pck = dir.resolve("one.pck");
        // The package file names one class by its class id, so only Z#REF may be created.
        Files.write(pck, List.of("CLASS;REF"));
        deploy(PCK_SCHEMA, jar, Files.createDirectory(dir.resolve("pck")), "-apply", "-pck", pck.toString());
        // string_agg lists every ordinary table, so any extra table breaks the equality.
        assertEquals("Z#REF", query("select string_agg(relname, ',') from pg_class where relkind = 'r' and relnamespace = '"
                + PCK_SCHEMA + "'::regnamespace"));
    }

    @Test
    void tempTableDdlWithoutDatabase() {
        DbiDeployerArchive deployer = new DbiDeployerArchive();
        // No connection data is set; in this mode the temporary-table DDL is built from the
        // archive alone.
        deployer.initFileWorker(jar.toString(), true);
        deployer.setOnlyCreateTempTableDDL(true);
        // run returns the failures as a list of exceptions, so an empty list means success.
        assertEquals(List.of(), deployer.run());
        Map<String, String> ddls = deployer.getCreateTempTableDdls();
        // The keys are table names, and Z#TMP is the only mapping marked temporary.
        assertEquals(List.of("Z#TMP"), new ArrayList<>(ddls.keySet()));
        assertTrue(ddls.get("Z#TMP").toUpperCase().contains("CREATE"), ddls.get("Z#TMP"));
        assertTrue(ddls.get("Z#TMP").contains("c_x"), ddls.get("Z#TMP"));
    }

    @Test
    void oracleUrlEndsWithItsError() {
        DbiDeployerArchive deployer = new DbiDeployerArchive();
        deployer.setConnectionDate("jdbc:oracle:thin:@127.0.0.1:1521:xe", "u", "p", "app");
        deployer.initFileWorker(jar.toString(), true);
        // Exactly one exception is expected, and its message must be the text stored under that
        // key.
        assertEquals(List.of(Messages.getString("DBIDeployOracleError")),
                deployer.run().stream().map(Exception::getMessage).collect(Collectors.toList()));
    }

    private static void deploy(String schema, Path archive, Path folder, String... more) {
        // List.of throws NullPointerException if DBI_TEST_USER or DBI_TEST_PWD is unset; URL was
        // already checked in prepare.
        List<String> args = new ArrayList<>(List.of("-deploy", "-url", URL, "-schema", schema, "-user", System.getenv("DBI_TEST_USER"),
                "-pwd", System.getenv("DBI_TEST_PWD"), "-file", archive.toString(), "-folder", folder.toString()));
        args.addAll(List.of(more));
        LOG.clear();
        new Application().run(args.toArray(new String[0]));
    }

    /**
     * For example, cls("Ref", "REF", body) maps class ORM+"Ref" to table Z#REF with class-id REF.
     */
    private static String cls(String name, String classId, String body) {
        return "<hibernate-mapping><class name='" + ORM + name + "' table='Z#" + classId + "'><meta attribute='class-id'>"
                + classId + "</meta>" + body + "</class></hibernate-mapping>";
    }

    private static String prop(String column, String type, String meta) {
        // The property name is the column in lower case; a null type leaves out the type
        // attribute, as ref and c_items rely on.
        return "<property name='" + column.toLowerCase() + "' column='" + column + "'" + (type == null ? "" : " type='" + type + "'")
                + ">" + meta + "</property>";
    }

    private static String ref(String column, String refClass) {
        // For example, ref("c_ref", "Ref") gives property c_ref with qual c_ref, reference type
        // REFERENCE and reference_class ORM+"Ref".
        return prop(column, null, "<meta attribute='qual'>" + column + "</meta><meta attribute='reference_type'>REFERENCE</meta>"
                + "<meta attribute='reference_class'>" + ORM + refClass + "</meta>");
    }

    private static Path archive(String name, String prefix, Map<String, String> files) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Gen-Date-Time-Java", "true");
        Path path = dir.resolve(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(path.toFile()), manifest)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                // The entry name is the prefix plus the package path, so the war holds
                // WEB-INF/classes/ru/.../orm/Acc.hbm.xml; contents are written as UTF-8.
                out.putNextEntry(new JarEntry(prefix + "ru/fentetec/platform/business/orm/" + file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return path;
    }

    private static boolean exists(String table) throws Exception {
        // PostgreSQL renders a boolean as t or f.
        return "t".equals(query("select exists(select 1 from pg_class where relname = '" + table + "' and relnamespace = '"
                + SCHEMA + "'::regnamespace)"));
    }

    private static List<String> columns(String table) throws Exception {
        // With no matching columns string_agg yields NULL, which query turns into "null", so the
        // list becomes ["null"].
        return List.of(query("select string_agg(column_name, ',' order by ordinal_position) from information_schema.columns"
                + " where table_schema = '" + SCHEMA + "' and table_name = '" + table + "'").split(","));
    }

    /**
     * Opens a new connection on each call and returns the first column of the first row, so it
     * expects at least one row; SQL NULL comes back as the string "null".
     */
    private static String query(String select) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, System.getenv("DBI_TEST_USER"), System.getenv("DBI_TEST_PWD"));
                Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
            rs.next();
            return String.valueOf(rs.getString(1));
        }
    }

    private static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, System.getenv("DBI_TEST_USER"), System.getenv("DBI_TEST_PWD"));
                Statement st = c.createStatement()) {
            // The semicolon-separated statements go through a single execute call.
            st.execute(sql);
        }
    }
}
