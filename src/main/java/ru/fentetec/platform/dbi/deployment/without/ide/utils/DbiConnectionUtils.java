package ru.fentetec.platform.dbi.deployment.without.ide.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.osgi.framework.Version;
import org.postgresql.ds.PGSimpleDataSource;

public class DbiConnectionUtils {

	private DbiConnectionUtils() {
	}

	/**
	 * A data source on the url whose current schema is the owner; none for an Oracle url, which
	 * the run only recognises (it ends with DBIDeployOracleError before connecting).
	 */
	public static DataSource createDataSource(String url, String user, String pwd, String owner) {
		if (ConnectType.isOracle(ConnectType.getConnectTypeFromUrl(url))) {
			return null;
		}
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(url);
		dataSource.setUser(user);
		dataSource.setPassword(pwd);
		dataSource.setCurrentSchema(owner);
		return dataSource;
	}

	/**
	 * The server version (major.minor); 0.0.0 without a data source.
	 */
	public static Version getVersion(DataSource dataSource) throws SQLException {
		if (dataSource == null) {
			return Version.emptyVersion;
		}
		try (Connection connection = dataSource.getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			return new Version(metaData.getDatabaseMajorVersion(), metaData.getDatabaseMinorVersion(), 0);
		}
	}
}
