/*
 * Deploys one archive, built in setup, with DbiDeployerArchive in apply mode into a schema named
 * after DBI_TEST_SCHEMA with an "_objects" suffix, then checks the catalog for each object the
 * archive describes. The single test calls deploy four times, each with its own output folder: a
 * full deploy, one limited by a PCK file that names one index, one that skips a differing user
 * index and writes skipped.pck, and one fed that skipped.pck. Each step depends on the state the
 * previous one left, so the steps cannot be split or reordered. Setup, teardown and the catalog
 * helpers share the static connection and schema.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.pck.ParsePckFile;
import org.apache.ddlutils.pck.PckObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;

/**
 * Indexes, check constraints, views, nested types, partitions and collection views read from the
 * archive's files and deployed with -apply.
 */
class ArchiveObjectsTest {

    /**
     * C_ITEMS carries seq_target and unconstrained metas; after the full deploy the test expects a
     * view vw_c2o_item.
     */
    private static final String HBM = "<hibernate-mapping><class name=\"ru.fentetec.platform.business.orm.Acc\" table=\"Z#ACC\">"
            + "<meta attribute=\"class-id\">ACC</meta><id name=\"id\" column=\"ID\" type=\"java.lang.Long\"/>"
            + prop("C_NAME", "java.lang.String", "NAME", "") + prop("C_SUM", "java.math.BigDecimal", "SUM", "")
            + prop("C_DATE", "java.util.Date", "DATE", "")
            + prop("C_ITEMS", "java.lang.Long", "ITEMS", "<meta attribute=\"seq_target\">ITEM</meta><meta attribute=\"unconstrained\">true</meta>")
            + "</class></hibernate-mapping>";

    private static String url;
    private static String schema;
    private static Connection connection;

    /**
     * Static, so the archive and every output folder share one directory for the whole class.
     */
    @TempDir
    static Path dir;

    private static String prop(String column, String type, String qual, String meta) {
        // The property name is the lower-cased qual, so prop("C_SUM", type, "SUM", "") gives name
        // "sum", column "C_SUM", a qual meta SUM, and then any extra meta text.
        return String.format("<property name=\"%s\" column=\"%s\" type=\"%s\"><meta attribute=\"qual\">%s</meta>%s</property>",
                qual.toLowerCase(), column, type, qual, meta);
    }

    @BeforeAll
    static void createSchema() throws Exception {
        url = System.getenv("DBI_TEST_URL");
        assertNotNull(url, "DBI_TEST_URL is not set");
        schema = System.getenv("DBI_TEST_SCHEMA") + "_objects";
        connection = DriverManager.getConnection(url, System.getenv("DBI_TEST_USER"), System.getenv("DBI_TEST_PWD"));
        // The search path is set on this connection, so the later unqualified sql calls act in the
        // test schema.
        sql("drop schema if exists \"" + schema + "\" cascade", "create schema \"" + schema + "\"", "set search_path = \"" + schema + "\"");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("app.jar")))) {
            entry(jar, "Acc.hbm.xml", HBM);
            // IX_ACC_BAD names a column the table lacks; it is expected to be the only error of
            // the full deploy.
            entry(jar, "indexes.xml", "<indexes><index class=\"ACC\" name=\"IX_ACC_NAME\" columns=\"C_NAME\"/>"
                    + "<index class=\"ACC\" name=\"IX_ACC_BAD\" columns=\"C_NONE\"/></indexes>");
            entry(jar, "ACC.constraints.xml", "<constraints><check class=\"ACC\" name=\"CH_ACC_SUM\">C_SUM &gt;= 0</check></constraints>");
            // VW_ACC2 comes before VW_ACC, which it reads from, yet both are expected to exist
            // after deploying.
            entry(jar, "views.xml", "<views><view class=\"ACC\" name=\"VW_ACC2\">CREATE OR REPLACE VIEW \"VW_ACC2\" AS SELECT ID FROM \"VW_ACC\"</view>"
                    + "<view class=\"ACC\" name=\"VW_ACC\">CREATE OR REPLACE VIEW \"VW_ACC\" AS SELECT ID, C_NAME FROM \"Z#ACC\"</view></views>");
            entry(jar, "nested.xml", "<nested><type name=\"T_ADDR\"><field name=\"C_CITY\" type=\"java.lang.String\" size=\"100\"/>"
                    + "<field name=\"C_OWNER\" reference=\"true\"/></type></nested>");
            entry(jar, "partitions.xml", "<partitions><profile class=\"ACC\" type=\"RANGE\" column=\"C_DATE\">"
                    + "<partition name=\"Z#ACC_2024\">FOR VALUES FROM ('2024-01-01') TO ('2025-01-01')</partition></profile></partitions>");
        }
    }

    private static void entry(JarOutputStream jar, String name, String text) throws Exception {
        jar.putNextEntry(new JarEntry(name));
        jar.write(text.getBytes(StandardCharsets.UTF_8));
        // Each entry is closed before the next one is started.
        jar.closeEntry();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        sql("drop schema if exists \"" + schema + "\" cascade");
        connection.close();
    }

    private static void sql(String... statements) throws Exception {
        try (Statement st = connection.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    private static boolean exists(String query, String name) throws Exception {
        try (var st = connection.prepareStatement(query)) {
            // Every catalog query takes the schema first and the object name second; any row means
            // the object exists.
            st.setString(1, schema);
            st.setString(2, name);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean index(String name) throws Exception {
        return exists("select 1 from pg_indexes where schemaname = ? and indexname = ?", name);
    }

    private static boolean check(String name) throws Exception {
        return exists("select 1 from pg_constraint c join pg_namespace n on n.oid = c.connamespace where n.nspname = ? and c.conname = ?", name);
    }

    private static boolean view(String name) throws Exception {
        return exists("select 1 from pg_views where schemaname = ? and viewname = ?", name);
    }

    /**
     * A null pck deploys the whole archive; folder receives the scripts of this run.
     */
    private static List<DBIElementException> deploy(String pck, boolean skipExists, Path folder) {
        DbiDeployerArchive deployer = new DbiDeployerArchive();
        deployer.setConnectionDate(url, System.getenv("DBI_TEST_USER"), System.getenv("DBI_TEST_PWD"), schema);
        deployer.initFileWorker(dir.resolve("app.jar").toString(), true);
        deployer.setPckFilePath(pck);
        deployer.setFolder(folder.toString());
        deployer.setApplyMode(true);
        // When true, an existing user index that differs from the archive is left in place and
        // listed in skipped.pck.
        deployer.setSkipExistsUserIndexConstraints(skipExists);
        return deployer.run();
    }

    @Test
    void deploysArchiveObjects() throws Exception {
        List<DBIElementException> errors = deploy(null, false, Files.createDirectory(dir.resolve("full")));
        // The error list is the message, so a failure shows every error.
        assertEquals(1, errors.size(), errors.toString());
        assertEquals("IX_ACC_BAD", errors.get(0).getName());
        assertTrue(index("IX_ACC_NAME"));
        assertTrue(check("CH_ACC_SUM"));
        assertTrue(view("VW_ACC") && view("VW_ACC2"));
        assertTrue(view("vw_c2o_item"));
        assertTrue(exists("select 1 from pg_type t join pg_namespace n on n.oid = t.typnamespace where n.nspname = ? and t.typname = ?", "T_ADDR"));
        assertTrue(exists("select 1 from pg_inherits i join pg_class c on c.oid = i.inhrelid join pg_namespace n on n.oid = c.relnamespace"
                + " where n.nspname = ? and c.relname = ?", "Z#ACC_2024"));

        // a PCK naming only the index deploys only it
        sql("drop view \"VW_ACC2\"", "drop view \"VW_ACC\"", "drop index \"IX_ACC_NAME\"", "alter table \"Z#ACC\" drop constraint \"CH_ACC_SUM\"");
        Path pck = Files.writeString(dir.resolve("index.pck"), "INDEX;ACC;IX_ACC_NAME\n");
        deploy(pck.toString(), false, Files.createDirectory(dir.resolve("pck")));
        assertTrue(index("IX_ACC_NAME"));
        // Objects the PCK does not name stay absent.
        assertTrue(!check("CH_ACC_SUM") && !view("VW_ACC"));

        // an index that differs from the archive is skipped and listed in skipped.pck
        sql("drop index \"IX_ACC_NAME\"", "create index \"IX_ACC_NAME\" on \"Z#ACC\" (C_SUM)");
        Path folder = Files.createDirectory(dir.resolve("skip"));
        deploy(null, true, folder);
        // Everything else is deployed, while the differing index is kept as it is.
        assertTrue(check("CH_ACC_SUM") && view("VW_ACC"));
        File skipped = folder.resolve("ddl_scripts").resolve("skipped.pck").toFile();
        assertTrue(skipped.isFile());
        // The parsed PCK is keyed by class id.
        Map<String, PckObject> parsed = new ParsePckFile(skipped).parsePck();
        assertTrue(parsed.get("ACC").findIndex("IX_ACC_NAME"));
        // given back with -pck, it brings the index to the archive's form
        deploy(skipped.toString(), false, Files.createDirectory(dir.resolve("again")));
        // c_name is matched in lower case because PostgreSQL folds the unquoted column name in
        // indexdef.
        assertTrue(exists("select 1 from pg_indexes where schemaname = ? and indexname = 'IX_ACC_NAME' and indexdef like ?", "%c_name%"));
    }
}
