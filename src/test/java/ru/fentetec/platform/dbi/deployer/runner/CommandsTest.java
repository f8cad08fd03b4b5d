/*
 * End-to-end tests of the command-line Application. Each test makes its own schema with newSchema,
 * calls run with the command's arguments plus the connection, schema and a temporary folder, then
 * checks the database through query and the written scripts through script. Without -apply the
 * commands are expected only to write scripts under ddl_scripts; with it, they are also expected
 * to change the database. The schema field links newSchema, run, query and the after-each drop, so
 * each test calls newSchema first.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each #8 command against the database of DBI_TEST_URL, each test in its own schema.
 */
class CommandsTest {
	/**
	 * Read once when the class loads; a missing variable fails, with its name as the message,
	 * before any test runs.
	 */
	static final String URL = env("DBI_TEST_URL"), USER = env("DBI_TEST_USER"), PWD = env("DBI_TEST_PWD");
	/**
	 * Mapping of class ACC onto Z#ACC with the columns id, c_name, c_sum and sn, used by jar for
	 * every archive.
	 */
	static final String HBM = "<hibernate-mapping><class name=\"ru.fentetec.platform.business.orm.Acc\" table=\"Z#ACC\">"
			+ "<id name=\"id\" column=\"id\" type=\"java.lang.Long\"/>"
			+ "<property name=\"name\" column=\"c_name\" type=\"java.lang.String\"><meta attribute=\"qual\">NAME</meta></property>"
			+ "<property name=\"sum\" column=\"c_sum\" type=\"java.math.BigDecimal\"><meta attribute=\"qual\">SUM</meta></property>"
			+ "<property name=\"sn\" column=\"sn\" type=\"java.lang.Long\"/></class></hibernate-mapping>";

	@TempDir
	Path dir;
	/**
	 * Set by newSchema and used by run, query and dropSchema.
	 */
	String schema;

	static String env(String name) {
		assertNotNull(System.getenv(name), name);
		return System.getenv(name);
	}

	void run(String... args) {
		List<String> all = new ArrayList<>(List.of(args));
		// The shared options come after the command's own, and -folder sends every output into the
		// temporary directory.
		all.addAll(List.of("-url", URL, "-user", USER, "-pwd", PWD, "-schema", schema, "-folder", dir.toString()));
		new Application().run(all.toArray(new String[0]));
	}

	Object query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, USER, PWD); Statement st = c.createStatement()) {
			// Every %s becomes the schema, so one string can run several statements, such as the
			// drop and create in newSchema.
			boolean result = st.execute(sql.replace("%s", schema));
			// Update counts are skipped until the first result set is reached, or until -1 shows
			// there are no more results.
			while (!result && st.getUpdateCount() != -1) {
				result = st.getMoreResults();
			}
			if (!result) {
				// Statements with no result set, such as DDL, give null.
				return null;
			}
			ResultSet rs = st.getResultSet();
			// The query must return a row; the first column of that row is the value returned.
			rs.next();
			return rs.getObject(1);
		}
	}

	void newSchema(String name) throws Exception {
		schema = name;
		query("drop schema if exists %s cascade; create schema %s");
	}

	@AfterEach
	void dropSchema() throws Exception {
		query("drop schema if exists %s cascade");
	}

	/** An archive of class ACC; with the index IX_ACC_NAME and the check CH_ACC_SUM when asked. */
	String jar(String name, boolean withIndex, String... more) throws Exception {
		Path jar = dir.resolve(name);
		// A HashMap copy so that the more pairs can add entries or replace them.
		Map<String, String> files = new HashMap<>(withIndex ? Map.of("acc.hbm.xml", HBM,
				"indexes.xml", "<indexes><index class=\"ACC\" name=\"IX_ACC_NAME\" columns=\"c_name\"/></indexes>",
				"constraints.xml", "<constraints><check class=\"ACC\" name=\"CH_ACC_SUM\">c_sum &gt;= 0</check></constraints>")
				: Map.of("acc.hbm.xml", HBM));
		// more is read as name and content pairs; an odd count throws on more[i + 1].
		for (int i = 0; i < more.length; i += 2) {
			files.put(more[i], more[i + 1]);
		}
		// The archive is complete only once the try block closes the stream, which is why the path
		// is returned after it.
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out)) {
			for (var file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar.toString();
	}

	boolean exists(String object) throws Exception {
		// to_regclass gives null for a missing relation, so this works for tables, views and
		// indexes; the quotes keep the name's case.
		return query("select to_regclass('%s.\"" + object + "\"')") != null;
	}

	boolean script(String file) {
		return Files.exists(dir.resolve("ddl_scripts").resolve(file));
	}

	@Test
	void init() throws Exception {
		newSchema("h8_init");
		// A table with a dependent view, so -recreate-dependencies has something to rebuild; the
		// view is expected to exist afterwards.
		query("create table %s.t(a int); create view %s.v as select a from %s.t");
		run("-init", "-recreate-dependencies");
		assertTrue(Files.exists(dir.resolve("init_schema.sql")));
		// get_usr is expected to return the dbi.usr setting of the session.
		assertEquals("u", query("set search_path to %s; set dbi.usr = 'u'; select get_usr()"));
		assertEquals("ab", query("set search_path to %s; select to_char('ab'::varchar)"), "a String reference id");
		assertNotNull(query("select to_regprocedure('%s.logvals(varchar,numeric,varchar,varchar,varchar,varchar,varchar)')"));
		// audit_journal is expected to have three partitions after -init.
		assertEquals(3L, query("select count(*) from pg_inherits where inhparent = '%s.audit_journal'::regclass"));
		assertTrue(exists("postponed_actions") && exists("v"));
	}

	@Test
	void clean() throws Exception {
		newSchema("h8_clean");
		String jar = jar("a.jar", false);
		run("-deploy", "-file", jar, "-apply");
		// This index is not in the archive: the run without -apply only writes a drop script, and
		// the run with -apply removes it.
		query("create index \"IX_OLD\" on %s.\"Z#ACC\"(c_sum)");
		run("-clean", "-file", jar);
		assertTrue(script("indexes/drop_indexes.sql") && exists("IX_OLD"));
		run("-clean", "-file", jar, "-apply");
		assertTrue(!exists("IX_OLD") && exists("Z#ACC"));
	}

	@Test
	void delete() throws Exception {
		newSchema("h8_delete");
		run("-deploy", "-file", jar("a.jar", true), "-apply");
		// The file names index IX_ACC_NAME and check CH_ACC_SUM of class ACC for deletion.
		Path pck = Files.writeString(dir.resolve("d.pck"), "INDEX;ACC;IX_ACC_NAME\nCONSTRAINT;ACC;CH_ACC_SUM\n");
		Files.createDirectories(dir.resolve("bk"));
		run("-delete", "-pck", pck.toString(), "-backup-ddl", dir.resolve("bk").toString());
		assertTrue(script("indexes/drop_indexes.sql") && exists("IX_ACC_NAME"));
		run("-delete", "-pck", pck.toString(), "-backup-ddl", dir.resolve("bk").toString(), "-apply");
		// With -backup-ddl, the create script of each deleted index is kept under the backup
		// folder.
		assertTrue(!exists("IX_ACC_NAME") && Files.exists(dir.resolve("bk/ddl_scripts/indexes/create_indexes.sql")));
		assertEquals(0L, query("select count(*) from pg_constraint where conrelid = '%s.\"Z#ACC\"'::regclass and contype = 'c'"));
	}

	@Test
	void postponedRun() throws Exception {
		newSchema("h8_postponed");
		run("-init");
		run("-deploy", "-file", jar("a.jar", false), "-apply");
		// In postponed mode the index is not created; it is stored as an INDEX action instead.
		run("-deploy", "-file", jar("b.jar", true), "-postponed_actions_mode", "true", "-apply");
		assertTrue(!exists("IX_ACC_NAME") && query("select count(*) from %s.postponed_actions where action_type = 'INDEX'").equals(1L));
		run("-postponed_actions_run", "-create_restrictions");
		assertTrue(script("postponed_actions/run_postponed_action.sql") && !exists("IX_ACC_NAME"));
		// An action on a table that does not exist, so its run fails.
		query("insert into %s.postponed_actions(action_group, index_name, ddl) values ('CREATE_RESTRICTIONS', 'IX_BAD', 'create index \"IX_BAD\" on %s.\"Z#NONE\"(x)')");
		run("-postponed_actions_run", "-create_restrictions", "-apply");
		assertTrue(exists("IX_ACC_NAME"));
		// The successful action is removed, while the failing one stays in the table.
		assertEquals("IX_BAD", query("select string_agg(index_name, ',') from %s.postponed_actions where action_group = 'CREATE_RESTRICTIONS'"),
				"a failed action stays");
	}

	@Test
	void mt() throws Exception {
		newSchema("h8_mt");
		// A LIST profile on id with a single DEFAULT partition, so every row lands in Z#ACC_D.
		String jar = jar("a.jar", false, "partitions.xml", "<partitions><profile class=\"ACC\" type=\"LIST\" column=\"id\">"
				+ "<partition name=\"Z#ACC_D\">DEFAULT</partition></profile></partitions>");
		run("-deploy", "-file", jar, "-apply");
		run("-mt", "-file", jar, "-install");
		assertTrue(script("mt/create_mt_trigger.sql") && !exists("mt_replication"));
		run("-mt", "-file", jar, "-install", "-apply");
		// The update of sn gives the install's triggers a change to record.
		query("insert into %s.\"Z#ACC\"(id) values (1); update %s.\"Z#ACC\" set sn = 2");
		assertEquals("Z#ACC", query("select string_agg(table_name, ',') from %s.mt_replication"), "a partition's row under its class table");
		run("-mt", "-file", jar, "-uninstall", "-apply");
		// The uninstall script must not name the partition itself.
		assertTrue(!exists("mt_replication") && !Files.readString(dir.resolve("ddl_scripts/mt/mt_objects_uninstall.sql")).contains("Z#ACC_D"));
	}

	@Test
	void createAuditPartitions() throws Exception {
		newSchema("h8_audit");
		run("-init");
		// The partition that sorts last by name is dropped, and the command is expected to create
		// it again.
		String last = (String) query("select max(c.relname) from pg_inherits i join pg_class c on c.oid = i.inhrelid"
				+ " where i.inhparent = '%s.audit_journal'::regclass");
		query("drop table %s." + last);
		run("-create_audit_partitions");
		assertTrue(script("audit/create_audit_partitions.sql") && !exists(last));
		run("-create_audit_partitions", "-apply");
		assertTrue(exists(last));
	}
}
