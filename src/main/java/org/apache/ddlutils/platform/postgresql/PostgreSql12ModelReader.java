/*
 * Reads one schema's tables from the PostgreSQL catalogs into a Database. readTables first lists
 * the ordinary and partitioned tables, leaving out partitions, each with its partition key. It
 * then runs the column, index, foreign key, check, trigger, view and partition queries. Each query
 * is prefixed with the TABLES CTE and bound with the same three parameters, and each row goes to a
 * RowReader with the table named in its first column. Columns are read before indexes and foreign
 * keys, which look columns up by name. Defaults and check conditions are brought to the form
 * SqlBuilder writes, and foreign keys are linked at the end to target tables that were read.
 */
package org.apache.ddlutils.platform.postgresql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.UniqueIndex;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.TriggerFactory;
import org.apache.ddlutils.platform.JdbcModelReader;
import org.postgresql.core.BaseConnection;

/**
 * Reads the tables of a schema from pg_catalog: columns, primary key, indexes, foreign keys, check
 * constraints, triggers, the views using them and partitions. Partitions are not tables of the model.
 */
public class PostgreSql12ModelReader extends JdbcModelReader {

    /** The tables read; parameters: schema, names, names (an empty array selects every table). */
    private static final String TABLES = "with t as (select c.oid, c.relname, n.nspname from pg_class c"
            + " join pg_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relkind in ('r', 'p')"
            + " and not c.relispartition and (cardinality(?::text[]) = 0 or c.relname = any(?))) ";

    /**
     * The size and scale come from atttypmod minus 4. For varchar and bpchar that is the length,
     * e.g. varchar(10) has 14. For numeric the precision is in the high 16 bits and the scale in
     * the low 16, e.g. numeric(10,2) has 655366, and 655362 >> 16 = 10, & 65535 = 2. A negative
     * atttypmod gives a null size. The last column flags membership in the primary key, and attnum
     * order keeps the table's column order.
     */
    private static final String COLUMNS = "select t.relname, a.attname, a.atttypid, ty.typname, a.attnotnull,"
            + " pg_get_expr(d.adbin, d.adrelid),"
            + " case when a.atttypmod < 0 then null when ty.typname in ('varchar', 'bpchar') then a.atttypmod - 4"
            + " when ty.typname = 'numeric' then (a.atttypmod - 4) >> 16 end,"
            + " case when ty.typname = 'numeric' and a.atttypmod >= 0 then (a.atttypmod - 4) & 65535 end,"
            + " exists(select 1 from pg_constraint k where k.conrelid = t.oid and k.contype = 'p' and a.attnum = any(k.conkey))"
            + " from t join pg_attribute a on a.attrelid = t.oid and a.attnum > 0 and not a.attisdropped"
            + " join pg_type ty on ty.oid = a.atttypid"
            + " left join pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum order by t.relname, a.attnum";

    /**
     * The primary key index is left out. A key position with attnum 0 is an expression, so the
     * left join gives a null attname and pg_get_indexdef gives that position's text. ord <=
     * indnkeyatts drops INCLUDE columns, and the ordering delivers each index's columns together
     * and in position order.
     */
    private static final String INDEXES = "select t.relname, i.relname, x.indisunique, a.attname,"
            + " pg_get_indexdef(x.indexrelid, u.ord::int, true) from t"
            + " join pg_index x on x.indrelid = t.oid and not x.indisprimary join pg_class i on i.oid = x.indexrelid"
            + " cross join unnest(x.indkey::int2[]) with ordinality u(attnum, ord)"
            + " left join pg_attribute a on a.attrelid = t.oid and a.attnum = u.attnum and u.attnum > 0"
            + " where u.ord <= x.indnkeyatts order by t.relname, i.relname, u.ord";

    /**
     * conparentid = 0 skips constraints that partitions inherit from a parent's constraint;
     * unnesting both key arrays together pairs each local column with its foreign column by
     * position.
     */
    private static final String FOREIGN_KEYS = "select t.relname, k.conname, f.relname, k.convalidated, la.attname, fa.attname"
            + " from t join pg_constraint k on k.conrelid = t.oid and k.contype = 'f' and k.conparentid = 0"
            + " join pg_class f on f.oid = k.confrelid"
            + " cross join unnest(k.conkey, k.confkey) with ordinality u(lnum, fnum, ord)"
            + " join pg_attribute la on la.attrelid = k.conrelid and la.attnum = u.lnum"
            + " join pg_attribute fa on fa.attrelid = k.confrelid and fa.attnum = u.fnum order by t.relname, k.conname, u.ord";

    /**
     * The fifth column is the comment that SqlBuilder.createCheckConstraint stores with the
     * condition as originally given.
     */
    private static final String CHECKS = "select t.relname, k.conname, pg_get_constraintdef(k.oid), k.convalidated,"
            + " obj_description(k.oid, 'pg_constraint')"
            + " from t join pg_constraint k on k.conrelid = t.oid and k.contype = 'c' order by t.relname, k.conname";

    /**
     * Internal triggers, such as those the database creates for foreign keys, are excluded; the
     * trigger function's full definition comes along with the trigger.
     */
    private static final String TRIGGERS = "select t.relname, g.tgname, pg_get_triggerdef(g.oid), pg_get_functiondef(g.tgfoid)"
            + " from t join pg_trigger g on g.tgrelid = t.oid and not g.tgisinternal order by t.relname, g.tgname";

    /** The views of the table's schema that read it, directly or through other views. */
    private static final String VIEWS = "select t.relname, v.relname, pg_get_viewdef(v.oid) from t join (with recursive"
            + " r(rel, view) as (select d.refobjid, w.ev_class from pg_depend d join pg_rewrite w on w.oid = d.objid"
            + " where d.classid = 'pg_rewrite'::regclass and d.refclassid = 'pg_class'::regclass and w.ev_class <> d.refobjid),"
            + " u(rel, view) as (select r.rel, r.view from r where r.rel in (select oid from t)"
            + " union select u.rel, r.view from u join r on r.rel = u.view) select * from u) u on u.rel = t.oid"
            + " join pg_class v on v.oid = u.view and v.relkind = 'v' and v.relnamespace = (select oid from pg_namespace where nspname = t.nspname)"
            + " order by t.relname, v.relname";

    /**
     * pg_get_expr gives the bound clause text, which createPartitions appends after the parent
     * table name.
     */
    private static final String PARTITIONS = "select t.relname, p.relname, pg_get_expr(p.relpartbound, p.oid) from t"
            + " join pg_inherits h on h.inhparent = t.oid join pg_class p on p.oid = h.inhrelid and p.relispartition"
            + " order by t.relname, p.relname";

    /** A quoted literal with the cast the database adds, e.g. 'x'::character varying. */
    private static final Pattern CAST_LITERAL = Pattern.compile("'((?:[^']|'')*)'::[^']+");

    /**
     * Gets the current row and the model table named in the row's first column.
     */
    private interface RowReader {
        void read(ResultSet rs, Table table) throws SQLException;
    }

    public PostgreSql12ModelReader(Platform platform) {
        super(platform);
    }

    @Override
    public Database readTables(Connection connection, String schema, Collection<String> tableNames) throws SQLException {
        // A null name collection becomes an empty array, whose cardinality of 0 makes the TABLES
        // CTE select every table in the schema.
        Array names = connection.createArrayOf("text", tableNames == null ? new String[0] : tableNames.toArray());
        Map<String, Table> tables = new LinkedHashMap<>();
        // Runs first so that the later readers find each table in the map; the LinkedHashMap keeps
        // the relname order of this query.
        try (PreparedStatement ps = connection.prepareStatement(TABLES + "select t.relname, pg_get_partkeydef(t.oid) from t order by t.relname")) {
            setParameters(ps, schema, names);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Table table = new Table();
                    table.setName(rs.getString(1));
                    table.setSchema(schema);
                    // A name starting with Z# yields the rest as class id, e.g. Z#ABC gives ABC;
                    // other tables get null.
                    table.setClassId(table.getName().startsWith("Z#") ? table.getName().substring(2) : null);
                    // pg_get_partkeydef is null for a table that is not partitioned, so
                    // partitionBy stays null and the builder writes no PARTITION BY.
                    table.setPartitionBy(rs.getString(2));
                    tables.put(table.getName(), table);
                }
            }
        }
        // Requires a PgJDBC connection; its type info maps type oids that readColumn does not list
        // itself.
        BaseConnection pgConnection = connection.unwrap(BaseConnection.class);
        // Columns go first because the index and foreign key readers below look them up by name.
        read(connection, COLUMNS, schema, names, tables, (rs, table) -> table.addColumn(readColumn(rs, table, pgConnection)));
        read(connection, INDEXES, schema, names, tables, (rs, table) -> {
            // Rows of one index arrive together: the first row creates the index, and every row
            // adds one column.
            Index index = table.findIndex(rs.getString(2), true);
            if (index == null) {
                index = rs.getBoolean(3) ? new UniqueIndex() : new NonUniqueIndex();
                index.setName(rs.getString(2));
                index.setTypeIndex(TypeIndex.byName(index.getName()));
                table.addIndex(index);
            }
            // an expression keeps its text as the column name
            IndexColumn indexColumn = rs.getString(4) == null ? new IndexColumn(rs.getString(5))
                    : new IndexColumn(table.findColumn(rs.getString(4), true));
            // Positions are 1-based, taken from the column count before the add.
            indexColumn.setOrdinalPosition(index.getColumnCount() + 1);
            index.addColumn(indexColumn);
        });
        read(connection, FOREIGN_KEYS, schema, names, tables, (rs, table) -> {
            // Same pattern as indexes: one row per column pair, with the key created on its first
            // row.
            ForeignKey fk = table.findForeignKey(rs.getString(2), true);
            if (fk == null) {
                fk = new ForeignKey(rs.getString(2));
                fk.setForeignTableName(rs.getString(3));
                // convalidated is false for a key added with NOT VALID, so the flag is the
                // negation.
                fk.setNotValid(!rs.getBoolean(4));
                table.addForeignKey(fk);
            }
            Reference reference = new Reference();
            // Only the local side gets a Column object here; the foreign side keeps a name until
            // the linking loop below.
            reference.setLocalColumn(table.findColumn(rs.getString(5), true));
            reference.setForeignColumnName(rs.getString(6));
            fk.addReference(reference);
        });
        read(connection, CHECKS, schema, names, tables, (rs, table) -> {
            // the builder keeps the condition as given in the comment: PostgreSQL rewrites the definition
            CheckConstraint check = new CheckConstraint(rs.getString(2),
                    rs.getString(5) != null ? rs.getString(5) : readCheckCondition(rs.getString(3)));
            // Set from the negated convalidated, as for foreign keys.
            check.setNotValid(!rs.getBoolean(4));
            table.addCheckConstraint(check);
        });
        // A ";" is added to the trigger definition, so printStatement keeps it instead of adding
        // its own.
        read(connection, TRIGGERS, schema, names, tables, (rs, table) ->
                table.addTrigger(TriggerFactory.createTrigger(rs.getString(2), rs.getString(3) + ";", rs.getString(4))));
        read(connection, VIEWS, schema, names, tables, (rs, table) ->
                table.addViewDdl(new ViewDdl(rs.getString(2), "CREATE OR REPLACE VIEW \"" + rs.getString(2) + "\" AS " + rs.getString(3))));
        // Maps each partition name to its bound clause, the form createPartitions takes.
        read(connection, PARTITIONS, schema, names, tables, (rs, table) -> table.getPartitions().put(rs.getString(2), rs.getString(3)));

        Database database = new Database();
        database.setName(schema);
        database.addTables(tables.values());
        // foreign tables outside the tables read keep their names only
        for (Table table : tables.values()) {
            // Keys whose foreign table is not in the map keep only the foreign table and column
            // names.
            for (ForeignKey fk : table.getForeignKeys()) {
                Table foreignTable = tables.get(fk.getForeignTableName());
                if (foreignTable != null) {
                    fk.setForeignTable(foreignTable);
                    for (Reference reference : fk.getReferences()) {
                        reference.setForeignColumn(foreignTable.findColumn(reference.getForeignColumnName(), true));
                    }
                }
            }
        }
        return database;
    }

    private Column readColumn(ResultSet rs, Table table, BaseConnection pgConnection) throws SQLException {
        Column column = new Column();
        column.setName(rs.getString(2));
        column.setClassId(table.getClassId());
        // The common type names map directly; any other type, bpchar among them, is resolved by
        // oid through the driver.
        switch (rs.getString(4)) {
            case "varchar": column.setTypeCode(Types.VARCHAR); break;
            case "numeric": column.setTypeCode(Types.NUMERIC); break;
            case "date": column.setTypeCode(Types.DATE); break;
            case "timestamp": column.setTypeCode(Types.TIMESTAMP); break;
            case "text": column.setTypeCode(Types.CLOB); break;
            case "bytea": column.setTypeCode(Types.BLOB); break;
            default: column.setTypeCode(pgConnection.getTypeInfo().getSQLType(rs.getInt(3)));
        }
        // Size is the decoded typmod as text, or null; getInt turns a null scale into 0.
        column.setSize(rs.getString(7));
        column.setScale(rs.getInt(8));
        column.setRequired(rs.getBoolean(5));
        column.setPrimaryKey(rs.getBoolean(9));
        // Needs the type code set first, since readDefault decides by it.
        column.setDefaultValue(readDefault(rs.getString(6), column.getTypeCode()));
        return column;
    }

    /**
     * The default as the builder writes it: a literal loses the cast the database adds; the builder
     * quotes text defaults itself, and a number keeps no quotes.
     */
    private static String readDefault(String value, int typeCode) {
        // Only a whole value of the form 'text'::type matches; an expression such as nextval(...)
        // does not start with a quote and is returned unchanged.
        Matcher literal = value == null ? null : CAST_LITERAL.matcher(value);
        if (literal == null || !literal.matches()) {
            return value;
        }
        boolean unquote = typeCode == Types.VARCHAR || typeCode == Types.CHAR || typeCode == Types.CLOB || typeCode == Types.NUMERIC;
        // For VARCHAR, CHAR, CLOB and NUMERIC the bare text is returned, e.g. 'it''s'::text gives
        // it's and '5'::numeric gives 5. Any other type keeps the quoted literal and loses only
        // the cast, e.g. 'a'::mood gives 'a'.
        return unquote ? literal.group(1).replace("''", "'") : value.substring(0, value.lastIndexOf("'::") + 1);
    }

    /** The condition of "CHECK ((condition)) [NOT VALID]" without the wrapping, as the archive gives it. */
    private static String readCheckCondition(String definition) {
        // pg_get_constraintdef gives e.g. CHECK ((a > 0)) NOT VALID, which becomes CHECK ((a >
        // 0)), then ((a > 0)) after cutting the first 6 characters, then a > 0 after two unwraps.
        String condition = definition.replaceFirst("\\s+NOT VALID$", "");
        return condition.startsWith("CHECK ") ? unwrap(unwrap(condition.substring(6))) : condition;
    }

    /** The text without the parentheses around all of it. */
    private static String unwrap(String text) {
        // Text not wrapped in parentheses comes back unchanged.
        if (!text.startsWith("(") || !text.endsWith(")")) {
            return text;
        }
        int depth = 0;
        char quote = 0;
        // Stops before the last character, so depth reaching 0 earlier means the first parenthesis
        // closes early, e.g. (a) or (b) comes back unchanged.
        for (int i = 0; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            // Parentheses inside a quoted literal or identifier are not counted; a doubled quote
            // leaves and re-enters the quote, which changes nothing.
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return text;
            }
        }
        return text.substring(1, text.length() - 1);
    }

    private void read(Connection connection, String sql, String schema, Array names, Map<String, Table> tables,
            RowReader reader) throws SQLException {
        // Every query gets the TABLES CTE in front, so its own SQL can join t and must return the
        // table name first.
        try (PreparedStatement ps = connection.prepareStatement(TABLES + sql)) {
            setParameters(ps, schema, names);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs, tables.get(rs.getString(1)));
                }
            }
        }
    }

    /**
     * The names array is bound twice: once for the cardinality test and once for the any() match.
     */
    private void setParameters(PreparedStatement ps, String schema, Array names) throws SQLException {
        ps.setString(1, schema);
        ps.setArray(2, names);
        ps.setArray(3, names);
    }
}
