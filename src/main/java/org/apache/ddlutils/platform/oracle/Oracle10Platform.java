package org.apache.ddlutils.platform.oracle;

import java.util.Collection;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.platform.PlatformImplBase;
import org.apache.ddlutils.platform.SqlBuilder;

/**
 * Oracle is recognised but not deployed to: the run stops with an error before any SQL, so the
 * platform reads no model and has only the base builder.
 */
public class Oracle10Platform extends PlatformImplBase {

    public static final String DATABASENAME = "Oracle10";

    public Oracle10Platform() {
        setSqlBuilder(new SqlBuilder(this));
    }

    @Override
    public Database readModelFromDatabase(String schema, Collection<String> tableNames) {
        return new Database();
    }
}
