package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils;

import java.sql.Types;
import java.util.Collection;
import java.util.Set;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * Helpers that build the desired model from the mapping classes.
 */
public class DeployerUtils {

    /**
     * Kind of a mapped column; system columns are told by their names.
     */
    public enum ModelColumnType {
        SN, CLASS_ID, STATE_ID, COLLECTION_ID, SU, COLLECTION, REFERENCE, SIMPLE_ATTRIBUTE, ID
    }

    private static final String IDENTIFIER_PRECISION = "38";
    private static final String DEFAULT_STRING_SIZE = "4000";
    private static final Set<String> NUMBER_TYPES = Set.of("java.lang.Long", "java.lang.Integer", "java.lang.Short",
            "java.math.BigDecimal", "java.lang.Double", "java.lang.Float",
            "long", "int", "short", "double", "float");
    private static final Set<String> DATE_TYPES = Set.of("java.util.Date", "java.sql.Date", "java.sql.Timestamp",
            "java.time.LocalDate", "java.time.LocalDateTime");

    private DeployerUtils() {
    }

    /**
     * The table name of a mapping without the quotes it may be written in.
     */
    public static String getTableName(String table) {
        return table == null ? null : table.replace("\"", "");
    }

    /**
     * The column name of a mapping without the quotes it may be written in.
     */
    public static String getColumnName(String column) {
        return column == null ? null : column.replace("\"", "");
    }

    /**
     * Adds the column unless the table already has one of that name (a child class mapped to its
     * parent's table may repeat it).
     */
    public static void addColumn(Table table, Column column) {
        if (table.findColumn(column.getName()) == null) {
            table.addColumn(column);
        }
    }

    /**
     * A primary-key column is also NOT NULL.
     */
    public static void addColumn(Table table, Column column, boolean pk) {
        if (pk) {
            column.setPrimaryKey(true);
            column.setRequired(true);
        }
        addColumn(table, column);
    }

    public static void addIndex(Table table, Index index) {
        if (table.findIndex(index.getName()) == null) {
            table.addIndex(index);
        }
    }

    public static void addForeignKey(Table table, ForeignKey foreignKey) {
        if (table.findForeignKey(foreignKey.getName()) == null) {
            table.addForeignKey(foreignKey);
        }
    }

    /**
     * Column type of a Java type: String - varchar(size, 4000 by default); numbers - numeric(size);
     * dates - timestamp when hasTime is "true", else date; Boolean - numeric(1); byte[]/Blob - BLOB;
     * Clob - CLOB.
     */
    public static void setColumnTypeAndSize(Column column, String javaType, Integer size, String hasTime) {
        final String sizeValue = size == null ? null : size.toString();
        if ("java.lang.String".equals(javaType)) {
            column.setTypeCode(Types.VARCHAR);
            column.setSize(sizeValue == null ? DEFAULT_STRING_SIZE : sizeValue);
        } else if (NUMBER_TYPES.contains(javaType)) {
            column.setTypeCode(Types.NUMERIC);
            column.setSize(sizeValue);
        } else if (DATE_TYPES.contains(javaType)) {
            column.setTypeCode("true".equalsIgnoreCase(hasTime) ? Types.TIMESTAMP : Types.DATE);
            column.setSize(null);
        } else if ("java.lang.Boolean".equals(javaType) || "boolean".equals(javaType)) {
            column.setTypeCode(Types.NUMERIC);
            column.setSize("1");
        } else if ("byte[]".equals(javaType) || "java.sql.Blob".equals(javaType)) {
            column.setTypeCode(Types.BLOB);
            column.setSize(null);
        } else if ("java.sql.Clob".equals(javaType)) {
            column.setTypeCode(Types.CLOB);
            column.setSize(null);
        } else {
            throw new DbiRuntimeException(String.format(Messages.getString("UnknownColumnType"), javaType, column.getName()));
        }
    }

    /**
     * Identifier columns (ID, SN, SU, COLLECTION_ID, references, collections): numeric, or
     * numeric(38) unless identifiers are without precision.
     */
    public static void setColumnIdentifierType(Column column, boolean identifiersWithoutPrecision) {
        column.setTypeCode(Types.NUMERIC);
        column.setSize(identifiersWithoutPrecision ? null : IDENTIFIER_PRECISION);
    }

    /**
     * The top class of the hierarchy (the one that holds the id); the class itself when it has no parent.
     */
    public static HibernateClass getParentClass(HibernateClass hibernateClass) {
        HibernateClass result = hibernateClass;
        while (result.getParentClass() != null) {
            result = result.getParentClass();
        }
        return result;
    }

    /**
     * The current model of the schema read from the database: the named tables, or every table when
     * none is named.
     */
    public static Database prepareDBIModel(Platform platform, String schema, Collection<String> tableNames) {
        return platform.readModelFromDatabase(schema, tableNames);
    }
}
