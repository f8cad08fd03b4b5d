package org.apache.ddlutils.platform;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Database;

/**
 * Reads the model of a database schema over JDBC for its platform.
 */
public abstract class JdbcModelReader {

    private final Platform platform;

    public JdbcModelReader(Platform platform) {
        this.platform = platform;
    }

    public Platform getPlatform() {
        return platform;
    }

    /**
     * Reads the tables of the schema; an empty collection of names means every table.
     */
    public abstract Database readTables(Connection connection, String schema, Collection<String> tableNames)
            throws SQLException;
}
