/*
 * Produces the SQL to install and remove replication logging. The table and function scripts are
 * fixed text. getScriptCreateTriggers reads the schema's column lists and builds a drop-and-create
 * of the MT trigger for each class table, limited to the watched columns. getScriptUninstall finds
 * the existing mt_log triggers and drops them before the function and the table. Both read the
 * current schema through one helper that returns the first two columns of each row as strings.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.mt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.PropertyElement;

/**
 * Replication ("MT") objects: the table mt_replication, the trigger function mt_log() that writes
 * it, and a trigger "MT_<table>" on each class table (its argument: the table name, also for the rows
 * of its partitions).
 */
public class MtScriptsGenerator {

    /**
     * IF NOT EXISTS lets the script run again on an installed database; obj_id is text because the
     * function reads the id out of JSON as text.
     */
    private static final String TABLE = "CREATE TABLE IF NOT EXISTS mt_replication (\n"
            + "  id bigserial PRIMARY KEY,\n"
            + "  table_name varchar(128) NOT NULL,\n"
            + "  obj_id varchar(128),\n"
            + "  operation varchar(8) NOT NULL,\n"
            + "  changed timestamp NOT NULL DEFAULT now()\n"
            + ");";

    /**
     * SET search_path FROM CURRENT keeps the schema of creation time, so the insert reaches that
     * schema's mt_replication whatever path the firing session uses. DELETE logs the old row, any
     * other operation the new one. The id is taken from key ID, else id, and returning null is
     * fine for an AFTER trigger.
     */
    private static final String FUNCTION = "CREATE OR REPLACE FUNCTION mt_log()\n"
            + " RETURNS trigger\n"
            + " LANGUAGE plpgsql\n"
            + " SET search_path FROM CURRENT\n"
            + "AS $function$\n"
            + "declare r jsonb;\n"
            + "begin\n"
            + "\tr := case when TG_OP = 'DELETE' then to_jsonb(old) else to_jsonb(new) end;\n"
            + "\tinsert into mt_replication(table_name, obj_id, operation) values (coalesce(TG_ARGV[0], TG_TABLE_NAME), coalesce(r->>'ID', r->>'id'), TG_OP);\n"
            + "\treturn null;\n"
            + "end;\n"
            + "$function$;";

    /**
     * %1$s is the table and %2$s the column list. Dropping first makes the script repeatable, and
     * UPDATE OF fires only when a listed column is a target of the update.
     */
    private static final String TRIGGER = "DROP TRIGGER IF EXISTS \"MT_%1$s\" ON \"%1$s\";\n"
            + "CREATE TRIGGER \"MT_%1$s\" AFTER INSERT OR DELETE OR UPDATE OF %2$s ON \"%1$s\" FOR EACH ROW EXECUTE PROCEDURE mt_log('%1$s');";

    private static final String COLUMNS = "select table_name, column_name from information_schema.columns"
            + " where table_schema = current_schema() order by table_name, ordinal_position";

    /**
     * Internal triggers and partitions are excluded, so only the parent table's trigger is listed;
     * rows are ordered by table.
     */
    private static final String MT_TRIGGERS = "select t.tgname, c.relname from pg_trigger t"
            + " join pg_class c on c.oid = t.tgrelid join pg_namespace n on n.oid = c.relnamespace"
            + " join pg_proc p on p.oid = t.tgfoid"
            + " where n.nspname = current_schema() and p.proname = 'mt_log' and not t.tgisinternal and not c.relispartition order by 2";

    private MtScriptsGenerator() {
    }

    public static String getCreateTableReplication() {
        return TABLE;
    }

    public static String getCreateFunctionLogMt() {
        return FUNCTION;
    }

    /**
     * A trigger for each non-temporary class whose table exists; an update of SN or SU alone does
     * not fire it.
     */
    public static List<String> getScriptCreateTriggers(DataSource dataSource, Map<String, HibernateClass> classes) {
        // Columns per table keep the ordinal_position order from the query.
        Map<String, List<String>> dbColumns = new TreeMap<>();
        for (String[] row : query(dataSource, COLUMNS)) {
            dbColumns.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row[1]);
        }
        List<String> result = new ArrayList<>();
        // Copied into a TreeMap, so triggers come out in class-key order; the key is used as the
        // table name and must equal information_schema's table_name exactly, case included.
        new TreeMap<>(classes).forEach((table, hbmClass) -> {
            List<String> columns = dbColumns.get(table);
            // Temporary classes, and classes with no table in the current schema, get no trigger.
            if (hbmClass.isTemp() || columns == null) {
                return;
            }
            // Columns of properties flagged isNotCreateMtTrigger are compared in upper case, as
            // are the database names below, so case differences do not matter.
            Set<String> skipped = hbmClass.getColumns().stream()
                    .filter(c -> c instanceof PropertyElement && ((PropertyElement) c).isNotCreateMtTrigger())
                    .map(c -> c.getColumn().toUpperCase()).collect(Collectors.toSet());
            // Remaining columns are quoted and joined; for example, ID, C_NAME and SN with SN
            // skipped give "ID", "C_NAME".
            String list = columns.stream().filter(c -> !skipped.contains(c.toUpperCase()))
                    .map(c -> "\"" + c + "\"").collect(Collectors.joining(", "));
            result.add(String.format(TRIGGER, table, list));
        });
        return result;
    }

    public static List<String> getScriptUninstall(DataSource dataSource) {
        // Each trigger is dropped before the function, because PostgreSQL refuses to drop a
        // function that triggers still use.
        List<String> result = query(dataSource, MT_TRIGGERS).stream()
                .map(r -> String.format("DROP TRIGGER IF EXISTS \"%s\" ON \"%s\";", r[0], r[1]))
                .collect(Collectors.toList());
        result.add("DROP FUNCTION IF EXISTS mt_log();");
        result.add("DROP TABLE IF EXISTS mt_replication;");
        return result;
    }

    /**
     * Reads the first two columns of every row as strings; any SQL failure is rethrown as a
     * DbiRuntimeException.
     */
    private static List<String[]> query(DataSource dataSource, String sql) {
        List<String[]> rows = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement st = connection.prepareStatement(sql);
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                rows.add(new String[]{rs.getString(1), rs.getString(2)});
            }
        } catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
        return rows;
    }
}
