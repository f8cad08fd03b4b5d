package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * The CREATE TABLE text of a temporary table, kept for the caller instead of being run.
 */
public class CreateDDLChange implements ModelChange {

    private final Table table;
    private final String createTableSql;

    public CreateDDLChange(Table table, String createTableSql) {
        this.table = table;
        this.createTableSql = createTableSql;
    }

    public Table getTable() {
        return table;
    }

    public String getTableName() {
        return table.getName();
    }

    public String getCreateTableSql() {
        return createTableSql;
    }

    /** The table is not created, so the model stays as it is. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
    }
}
