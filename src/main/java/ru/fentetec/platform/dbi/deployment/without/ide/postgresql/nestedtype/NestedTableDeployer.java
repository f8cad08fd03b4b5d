/*
 * Reads composite type definitions from the archive, compares them with the composite types of the
 * current schema, and returns DDL to create, recreate or drop types. fillNested gathers type
 * elements by name, and prepareNestedTableToDelete switches on the dropping of schema types the
 * archive lacks. getNestedTableDdlScripts then reads the schema's types once and diffs each
 * archive type against them. The diff holds only because sqlType writes each field type in the
 * same spelling as format_type in the query. clear resets both pieces of state before the next
 * run.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.nestedtype;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.ArchiveXml;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Nested structures of the archive, PostgreSQL composite types:
 * {@code <type name="T_ADDR"><field name="C_CITY" type="java.lang.String" size="100"/></type>} in
 * entries ending with "nested.xml". A type is (re)created when the schema lacks it or holds it with
 * other fields.
 */
public class NestedTableDeployer {

    //language=SQL
    private static final String SELECT_TYPES = "select t.typname, a.attname, format_type(a.atttypid, a.atttypmod) "
            + "from pg_type t join pg_namespace n on n.oid = t.typnamespace "
            + "join pg_class c on c.oid = t.typrelid and c.relkind = 'c' "
            + "join pg_attribute a on a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped "
            + "where n.nspname = current_schema() order by t.typname, a.attnum";

    /**
     * Keyed by the name attribute: a later type of the same name replaces the element but keeps
     * the first one's position in the iteration order.
     */
    private final Map<String, Element> types = new LinkedHashMap<>();
    private boolean dropMissing;

    public void fillNested(IFileWorker fileWorker) {
        // Adds to the map without clearing it, so repeated calls accumulate until clear.
        ArchiveXml.elements(fileWorker, "nested.xml", "type").forEach(type -> types.put(type.getAttribute("name"), type));
    }

    /**
     * The composite types of the schema that the archive no longer lists are dropped too.
     */
    public void prepareNestedTableToDelete() {
        dropMissing = true;
    }

    public List<String> getNestedTableDdlScripts(Platform platform, List<DBIElementException> errors,
            boolean genDateTimeJava, boolean identifiersWithoutPrecision) {
        List<String> result = new ArrayList<>();
        // With no archive types and no dropping requested there is nothing to compare, so the
        // database is not queried.
        if (types.isEmpty() && !dropMissing) {
            return result;
        }
        Map<String, String> existing = new LinkedHashMap<>();
        try (Connection connection = platform.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement(SELECT_TYPES);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Joins each type's attributes, in attnum order, into one string such as "C_CITY
                // character varying(100), C_ZIP numeric(6,0)". This string is what the archive's
                // fields string is compared with.
                existing.merge(rs.getString(1), rs.getString(2) + " " + rs.getString(3), (a, b) -> a + ", " + b);
            }
        } catch (SQLException e) {
            // If the read fails, one error is added and no scripts are returned, so nothing is
            // created or dropped against an unknown schema state.
            errors.add(new DBIElementException(Messages.getString("NestedTypesReadError"), e));
            return result;
        }
        for (Map.Entry<String, Element> type : types.entrySet()) {
            // The unquoted form mirrors the query's output for comparison; the quoted form keeps
            // the field name's case in CREATE TYPE, so attname later reads back as written.
            StringJoiner fields = new StringJoiner(", ");
            StringJoiner sqlFields = new StringJoiner(", ");
            // An unknown Java type or a non-numeric size or scale throws here. That type alone is
            // reported and skipped, and the remaining types are still processed.
            try {
                NodeList nodes = type.getValue().getElementsByTagName("field");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element field = (Element) nodes.item(i);
                    String sqlType = sqlType(field, genDateTimeJava, identifiersWithoutPrecision);
                    fields.add(field.getAttribute("name") + " " + sqlType);
                    sqlFields.add("\"" + field.getAttribute("name") + "\" " + sqlType);
                }
            } catch (RuntimeException e) {
                errors.add(new DBIElementException(String.format(Messages.getString("NestedTypeError"), type.getKey(), e.getMessage()), type.getKey()));
                continue;
            }
            String current = existing.get(type.getKey());
            // With C_CITY java.lang.String size 100, the archive side is "C_CITY character
            // varying(100)". An equal schema string emits nothing; any difference, including field
            // order, recreates the type.
            if (!fields.toString().equals(current)) {
                if (current != null) {
                    // An existing type of that name with other fields is dropped first, since
                    // CREATE TYPE fails on a name already taken.
                    result.add(String.format("DROP TYPE \"%s\";", type.getKey()));
                }
                result.add(String.format("CREATE TYPE \"%s\" AS (%s);", type.getKey(), sqlFields));
            }
        }
        // Schema types the archive does not list are dropped after all creations.
        if (dropMissing) {
            existing.keySet().stream().filter(name -> !types.containsKey(name))
                    .forEach(name -> result.add(String.format("DROP TYPE \"%s\";", name)));
        }
        return result;
    }

    /**
     * The field's type as PostgreSQL's format_type writes it; a field with reference="true" holds an
     * object id.
     */
    private static String sqlType(Element field, boolean genDateTimeJava, boolean identifiersWithoutPrecision) {
        Column column = new Column();
        // A reference field ignores its type attribute and becomes numeric, or numeric(38) unless
        // identifiers are without precision.
        if (Boolean.parseBoolean(field.getAttribute("reference"))) {
            DeployerUtils.setColumnIdentifierType(column, identifiersWithoutPrecision);
        } else {
            String size = ArchiveXml.attr(field, "size");
            // Without genDateTimeJava every date field becomes a timestamp; with it, only has-time
            // equal to "true" (case-insensitive) gives a timestamp, else date.
            String hasTime = genDateTimeJava ? field.getAttribute("has-time") : "true";
            // Integer.valueOf throws NumberFormatException on a non-numeric size, which the caller
            // turns into a per-type error.
            DeployerUtils.setColumnTypeAndSize(column, field.getAttribute("type"), size == null ? null : Integer.valueOf(size), hasTime);
            String scale = ArchiveXml.attr(field, "scale");
            if (scale != null) {
                column.setScale(Integer.parseInt(scale));
            }
        }
        // The spellings follow format_type: size 10 with scale 2 gives "numeric(10,2)", and a date
        // field with time gives "timestamp without time zone".
        switch (column.getTypeCode()) {
            case Types.VARCHAR:
                return column.getSize() == null ? "character varying" : "character varying(" + column.getSize() + ")";
            case Types.NUMERIC:
                return column.getSize() == null ? "numeric" : "numeric(" + column.getSize() + "," + column.getScale() + ")";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
                return "timestamp without time zone";
            case Types.CLOB:
                return "text";
            case Types.BLOB:
                return "bytea";
            default:
                return column.getType().toLowerCase();
        }
    }

    /**
     * Counts distinct type names collected, not fields.
     */
    public int getCountNestedTables() {
        return types.size();
    }

    public void clear() {
        types.clear();
        // Resetting the flag as well keeps one run's drop request from carrying into the next.
        dropMissing = false;
    }
}
