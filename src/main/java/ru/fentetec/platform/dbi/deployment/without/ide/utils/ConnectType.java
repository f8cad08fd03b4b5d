package ru.fentetec.platform.dbi.deployment.without.ide.utils;

/**
 * Database kind of a connection url.
 */
public enum ConnectType {
	POSTGRESQL,
	ORACLE;

	/**
	 * An Oracle url gives ORACLE, any other url (null too) POSTGRESQL.
	 */
	public static ConnectType getConnectTypeFromUrl(String url) {
		return url != null && url.toLowerCase().startsWith("jdbc:oracle:") ? ORACLE : POSTGRESQL;
	}

	public static boolean isOracle(ConnectType type) {
		return type == ORACLE;
	}
}
