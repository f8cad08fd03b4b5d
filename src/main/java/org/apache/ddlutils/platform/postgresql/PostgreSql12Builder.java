package org.apache.ddlutils.platform.postgresql;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.SqlBuilder;

/**
 * SQL of PostgreSQL: its type names, column changes with ALTER COLUMN, the primary key dropped by
 * its name in the catalog.
 */
public class PostgreSql12Builder extends SqlBuilder {

    public PostgreSql12Builder(Platform platform) {
        super(platform);
    }

    @Override
    protected String getSqlType(Column column) {
        return sqlType(column);
    }

    /** The PostgreSQL type of the column, e.g. varchar(10), numeric(10,2). */
    public static String sqlType(Column column) {
        String size = column.getSize();
        boolean sized = size != null && !size.isEmpty();
        switch (column.getTypeCode()) {
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return sized ? "varchar(" + size + ")" : "varchar";
            case Types.CHAR:
            case Types.NCHAR:
                return sized ? "char(" + size + ")" : "char";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return !sized ? "numeric" : "numeric(" + size + (column.getScale() != 0 ? "," + column.getScale() : "") + ")";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return "text";
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                return "bytea";
            default:
                return column.getType().toLowerCase();
        }
    }

    /** ON COMMIT PRESERVE ROWS when the temp type says PRESERVE, else DELETE ROWS. */
    @Override
    protected String getTemporaryTableSuffix(Table table) {
        return table.getTempType().toUpperCase().contains("PRESERVE") ? " ON COMMIT PRESERVE ROWS" : " ON COMMIT DELETE ROWS";
    }

    /**
     * Brings the column of the table (found case-insensitively) to the definition of newColumn:
     * type (cast with USING only when the type code changes, so a shorter varchar fails instead of
     * cutting text), default and NOT NULL, whichever differ, in one ALTER TABLE. A NOT NULL
     * postponed by the apply mode is left to PostponedColumnChange.
     */
    public void recreateColumn(Table table, Column newColumn, boolean endStatement) throws IOException {
        Column current = table.findColumn(newColumn.getName(), false);
        String column = "ALTER COLUMN " + getColumnIdentifier(newColumn.getName());
        List<String> actions = new ArrayList<>();
        String type = getSqlType(newColumn);
        if (current == null || !type.equals(getSqlType(current))) {
            boolean cast = current == null || current.getTypeCode() != newColumn.getTypeCode();
            actions.add(column + " TYPE " + type + (cast ? " USING " + getColumnIdentifier(newColumn.getName()) + "::" + type : ""));
        }
        if (current == null || !Objects.equals(current.getDefaultValue(), newColumn.getDefaultValue())) {
            actions.add(column + (newColumn.getDefaultValue() == null ? " DROP DEFAULT" : " SET DEFAULT " + getDefaultValue(newColumn)));
        }
        if (!newColumn.isRequired() && (current == null || current.isRequired())) {
            actions.add(column + " DROP NOT NULL");
        } else if (newColumn.isRequired() && (current == null || !current.isRequired())
                && !getPlatformInfo().getApplyMode().isPostponed()) {
            actions.add(column + " SET NOT NULL");
        }
        if (actions.isEmpty()) {
            return;
        }
        print("ALTER TABLE " + getDelimitedIdentifier(table.getName()) + " " + String.join(", ", actions));
        if (endStatement) {
            printEndOfStatement();
        }
    }

    /** SET NOT NULL of the column (or DROP NOT NULL when it is not required). */
    public void recreateColumnNotNull(Table table, Column column, boolean endStatement) throws IOException {
        print("ALTER TABLE " + getDelimitedIdentifier(table.getName()) + " ALTER COLUMN " + getColumnIdentifier(column.getName())
                + (column.isRequired() ? " SET NOT NULL" : " DROP NOT NULL"));
        if (endStatement) {
            printEndOfStatement();
        }
    }

    /** Drops the primary key by the name it has in the catalog. */
    public void dropPrimaryKey(Table table) throws IOException {
        print("DO $$ BEGIN EXECUTE (SELECT 'ALTER TABLE ' || conrelid::regclass || ' DROP CONSTRAINT ' || quote_ident(conname)"
                + " FROM pg_constraint WHERE contype = 'p' AND conrelid = " + literal(getDelimitedIdentifier(table.getName()))
                + "::regclass); END $$");
        printEndOfStatement();
    }
}
