package org.apache.ddlutils.platform.postgresql;

/**
 * Platform for servers above 15.0; the SQL is that of PostgreSql12Platform.
 */
public class PostgreSql15Platform extends PostgreSql12Platform {

    public static final String DATABASENAME = "ru.fentetec.platform.dbi.checker.services.ddlutils.PostgreSql15";
}
