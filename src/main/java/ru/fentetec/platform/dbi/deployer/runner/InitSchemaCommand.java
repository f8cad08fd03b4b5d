/*
 * Builds one SQL script in memory and runs it in a single transaction. In order, the script holds
 * the search path, the optional view drops, the bundled init_schema.sql, the partition DDL from
 * AuditScriptsGenerator and the optional view recreation. When a folder is given, the script is
 * also written there. Any exception becomes one DBIElementException that Command.printErrors
 * reports.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameters;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ddlutils.DBIElementException;
import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.audit.AuditScriptsGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.DbiConnectionUtils;

/**
 * Creates in the schema the objects the generated scripts call (init_schema.sql) and the audit
 * journal's partitions; -recreate-dependencies drops the schema's views first and makes them
 * again afterwards.
 */
@Parameters(commandDescription = "Создание в схеме объектов, которые вызывают скрипты (get_ses_id, get_usr, logvals, журнал аудита, postponed_actions)")
public class InitSchemaCommand extends ParameterList.InitParameters implements Command {
	private static final Logger logger = Command.logger(InitSchemaCommand.class);
	static final String SCRIPT = "init_schema.sql";
	/**
	 * Reads each view of the schema (relkind 'v') with its pg_get_viewdef definition, ordered by
	 * oid; the views are dropped and recreated in this same order.
	 */
	private static final String VIEWS = "select c.relname, pg_get_viewdef(c.oid) from pg_class c"
			+ " join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'v' and n.nspname = ? order by c.oid";

	@Override
	public void run() {
		Command.addLogFile(fileLog);
		List<DBIElementException> errors = new ArrayList<>();
		try {
			DataSource dataSource = DbiConnectionUtils.createDataSource(url, user, pwd, schema);
			try (Connection connection = dataSource.getConnection()) {
				List<String[]> views = new ArrayList<>();
				if (recreateDependencies) {
					try (PreparedStatement st = connection.prepareStatement(VIEWS)) {
						st.setString(1, schema);
						try (ResultSet rs = st.executeQuery()) {
							while (rs.next()) {
								views.add(new String[] {rs.getString(1), rs.getString(2)});
							}
						}
					}
				}
				// The schema name is double-quoted, so PostgreSQL matches it exactly, case
				// included.
				StringBuilder script = new StringBuilder("SET SEARCH_PATH TO \"" + schema + "\";\n\n");
				// CASCADE also drops views built on the listed ones; those in this schema were
				// captured above and are recreated below.
				views.forEach(v -> script.append("DROP VIEW IF EXISTS \"").append(v[0]).append("\" CASCADE;\n"));
				try (InputStream in = InitSchemaCommand.class.getResourceAsStream(SCRIPT)) {
					// The resource is resolved relative to this class's package; if it is missing
					// the stream is null and the resulting exception is caught below.
					script.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
				}
				AuditScriptsGenerator.detDdlcreatePartsAud(dataSource).forEach(s -> script.append(s).append('\n'));
				views.forEach(v -> script.append("CREATE OR REPLACE VIEW \"").append(v[0]).append("\" AS ").append(v[1]).append('\n'));
				if (folder != null) {
					Files.writeString(Path.of(folder, SCRIPT), script);
					logger.info(Path.of(folder, SCRIPT));
				}
				// With auto-commit off, the commit below is reached only if the whole script
				// executed without error.
				connection.setAutoCommit(false);
				try (Statement st = connection.createStatement()) {
					st.execute(script.toString());
				}
				connection.commit();
				logger.info("Схема {} инициализирована", schema);
			}
		} catch (Exception e) {
			// Any failure, from connecting to executing, is reported as one error rather than
			// ending the command.
			errors.add(new DBIElementException("Ошибка инициализации схемы: %s", e));
		}
		Command.printErrors(logger, errors);
	}
}
