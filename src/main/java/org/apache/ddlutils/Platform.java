package org.apache.ddlutils;

import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ddlutils.alteration.CreateDDLChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.platform.JdbcModelReader;
import org.apache.ddlutils.platform.SqlBuilder;

/**
 * A database platform: reads the model of a schema, compares models and writes the SQL of the
 * changes.
 */
public interface Platform {

    PlatformInfo getPlatformInfo();

    SqlBuilder getSqlBuilder();

    JdbcModelReader getModelReader();

    void setModelReader(JdbcModelReader modelReader);

    DataSource getDataSource();

    void setDataSource(DataSource dataSource);

    boolean isDelimitedIdentifierModeOn();

    void setDelimitedIdentifierModeOn(boolean delimitedIdentifierModeOn);

    /** When not empty, only changes with these simple class names are kept. */
    void setChangesClasses(List<String> changesClasses);

    /** Changes with these simple class names are dropped. */
    void setIgnoredChangesClasses(List<String> ignoredChangesClasses);

    /** CREATE TABLE of each temporary table that getChangesSql met (temp tables as DDL). */
    List<CreateDDLChange> getCreateDDLChangeChanges();

    /** Tables of the schema with these names (empty: every table of the schema). */
    Database readModelFromDatabase(String schema, Collection<String> tableNames);

    /** Changes that turn current into desired, narrowed by the change classes. */
    List<ModelChange> getChanges(Database currentModel, Database desiredModel);

    /** SQL of the changes; each change is applied to currentModel as its SQL is written. */
    String getChangesSql(Database currentModel, List<ModelChange> changes);
}
