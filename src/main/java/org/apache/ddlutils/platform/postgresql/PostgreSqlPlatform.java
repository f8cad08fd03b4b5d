package org.apache.ddlutils.platform.postgresql;

import org.apache.ddlutils.platform.PlatformImplBase;

/**
 * PostgreSQL platform; PostgreSql12Platform sets its builder, reader and settings.
 */
public class PostgreSqlPlatform extends PlatformImplBase {
}
