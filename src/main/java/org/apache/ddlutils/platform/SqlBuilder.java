/*
 * Writes DDL text for one platform into the writer given to setWriter, which must be set before
 * any method that prints. Table, column, index, key, constraint, view and trigger methods build
 * their text from the model objects. They quote table, index and constraint names with
 * getDelimitedIdentifier and column names with getColumnIdentifier, and most close with
 * printEndOfStatement. The postponed-action methods wrap the next statement in an insert into
 * postponed_actions, so createPostponedPrefix must come first, then the statement text, then
 * createPostponedPostfix. Subclasses override getSqlType and getTemporaryTableSuffix to change
 * type names and the temporary table clause.
 */
package org.apache.ddlutils.platform;

import java.io.IOException;
import java.io.Writer;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;

/**
 * Writes the SQL of model objects into the writer set with setWriter. Each statement ends with
 * printEndOfStatement (";" and a blank line).
 */
public class SqlBuilder {

    /** The table a CREATE TRIGGER text is on. */
    private static final Pattern TRIGGER_TABLE = Pattern.compile(
            "(?is)^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:CONSTRAINT\\s+)?TRIGGER\\s+.*?\\sON\\s+((?:\"[^\"]*\"|[^\\s\"])+)");

    /**
     * Supplies the PlatformInfo (delimiter tokens, apply mode) and the delimited-identifier
     * switch, both read again on every quoting call.
     */
    private final Platform platform;
    /**
     * Not set by the constructor; until setWriter is called, every print fails with a
     * NullPointerException.
     */
    private Writer writer;

    public SqlBuilder(Platform platform) {
        this.platform = platform;
    }

    public Platform getPlatform() {
        return platform;
    }

    public PlatformInfo getPlatformInfo() {
        return platform.getPlatformInfo();
    }

    public Writer getWriter() {
        return writer;
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    protected void print(String text) throws IOException {
        writer.write(text);
    }

    protected void println(String text) throws IOException {
        writer.write(text);
        println();
    }

    /**
     * Uses the JVM's line separator, so the output has "\r\n" line endings on Windows and "\n"
     * elsewhere.
     */
    protected void println() throws IOException {
        writer.write(System.lineSeparator());
    }

    /**
     * A statement therefore ends with ";", a line break and one empty line.
     */
    public void printEndOfStatement() throws IOException {
        println(";");
        println();
    }

    /** The name quoted with the delimiter token; a name already quoted is kept. */
    public String getDelimitedIdentifier(String name) {
        String token = getPlatformInfo().getDelimiterToken();
        // With delimited mode off the name is left bare, and a name whose first characters are
        // already the token counts as quoted and is returned unchanged.
        if (!platform.isDelimitedIdentifierModeOn() || name.startsWith(token)) {
            return name;
        }
        // Doubles each token inside the name, e.g. with token " the name a"b becomes "a""b".
        return token + name.replace(token, token + token) + token;
    }

    /** A column name quoted with the column delimiter token (none: the name as it is). */
    public String getColumnIdentifier(String name) {
        // Unlike table names, the delimited-identifier mode is not consulted here; only a null or
        // empty column token leaves the name bare.
        String token = getPlatformInfo().getDelimiterColumnToken();
        if (token == null || token.isEmpty() || name.startsWith(token)) {
            return name;
        }
        return token + name + token;
    }

    /**
     * With token " the names a and b become "a", "b"; an empty list gives an empty string.
     */
    protected String quoteList(List<String> names) {
        StringJoiner joiner = new StringJoiner(", ");
        names.forEach(name -> joiner.add(getColumnIdentifier(name)));
        return joiner.toString();
    }

    /** A string literal, or null. */
    protected static String literal(String value) {
        // Null gives the bare keyword null, and each quote is doubled, e.g. it's becomes 'it''s'.
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }

    /** The SQL type of the column, e.g. VARCHAR(10), NUMERIC(10,2). */
    protected String getSqlType(Column column) {
        String size = column.getSize();
        // A size is written only for the types in hasSize, so a DATE with a size set is still just
        // DATE; a scale is added only when above zero, e.g. NUMERIC with size 10 and scale 2 gives
        // NUMERIC(10,2), with scale 0 NUMERIC(10).
        if (size == null || size.isEmpty() || !hasSize(column.getTypeCode())) {
            return column.getType();
        }
        return column.getType() + "(" + size + (column.getScale() > 0 ? "," + column.getScale() : "") + ")";
    }

    protected static boolean hasSize(int typeCode) {
        return typeCode == Types.VARCHAR || typeCode == Types.CHAR || typeCode == Types.NVARCHAR
                || typeCode == Types.NCHAR || typeCode == Types.NUMERIC || typeCode == Types.DECIMAL;
    }

    /**
     * Also covers CLOB and LONGVARCHAR, which hasSize leaves out, so these get quoted defaults but
     * no size.
     */
    protected static boolean isTextType(int typeCode) {
        return typeCode == Types.VARCHAR || typeCode == Types.CHAR || typeCode == Types.NVARCHAR
                || typeCode == Types.NCHAR || typeCode == Types.CLOB || typeCode == Types.LONGVARCHAR;
    }

    /** The default value as SQL: text types get a literal unless already quoted. */
    protected String getDefaultValue(Column column) {
        String value = column.getDefaultValue();
        // Expects a non-null default, as getColumnDefinition checks. A text default not starting
        // with a quote is quoted, e.g. abc gives 'abc'; other types pass through as is, so numbers
        // and expressions stay unquoted.
        if (isTextType(column.getTypeCode()) && !value.startsWith("'")) {
            return literal(value);
        }
        return value;
    }

    protected String getColumnDefinition(Column column) {
        // Parts follow in a fixed order: name, type, DEFAULT, NOT NULL, e.g. code VARCHAR(10)
        // DEFAULT 'x' NOT NULL.
        StringBuilder sql = new StringBuilder(getColumnIdentifier(column.getName())).append(' ').append(getSqlType(column));
        if (column.getDefaultValue() != null) {
            sql.append(" DEFAULT ").append(getDefaultValue(column));
        }
        if (column.isRequired()) {
            sql.append(" NOT NULL");
        }
        return sql.toString();
    }

    protected List<String> names(Column[] columns) {
        return Arrays.stream(columns).map(Column::getName).collect(Collectors.toList());
    }

    /** CREATE TABLE with the columns and the primary key, partitioned when the table says so. */
    public void createTable(Database database, Table table) throws IOException {
        print(getCreateTableSql(table, false));
        printEndOfStatement();
    }

    /** The CREATE TABLE text without the closing ';'. */
    public String getCreateTableSql(Table table, boolean temporary) {
        StringBuilder sql = new StringBuilder(temporary ? "CREATE TEMPORARY TABLE " : "CREATE TABLE ");
        sql.append(getDelimitedIdentifier(table.getName())).append(" (");
        String separator = System.lineSeparator() + "    ";
        for (int i = 0; i < table.getColumnCount(); i++) {
            // Each column goes on its own indented line, with a comma before all but the first.
            sql.append(i > 0 ? "," : "").append(separator).append(getColumnDefinition(table.getColumn(i)));
        }
        Column[] pk = table.getPrimaryKeyColumns();
        // The primary key clause follows the columns and is left out when the table has no key
        // columns.
        if (pk.length > 0) {
            sql.append(',').append(separator).append("PRIMARY KEY (").append(quoteList(names(pk))).append(')');
        }
        sql.append(System.lineSeparator()).append(')');
        // The temporary branch comes first, so a temporary table never gets PARTITION BY; the
        // partition clause is the table's text, appended verbatim.
        if (temporary) {
            sql.append(getTemporaryTableSuffix(table));
        } else if (table.getPartitionBy() != null) {
            sql.append(" PARTITION BY ").append(table.getPartitionBy());
        }
        return sql.toString();
    }

    protected String getTemporaryTableSuffix(Table table) {
        // The base builder adds nothing after the closing parenthesis of a temporary table.
        return "";
    }

    /** CREATE TABLE of each partition: CREATE TABLE "part" PARTITION OF "table" bound. */
    public void createPartitions(Table table, Map<String, String> partitions) throws IOException {
        // One statement per entry, in the map's iteration order; the entry value is appended
        // verbatim after the parent table name.
        for (Map.Entry<String, String> partition : partitions.entrySet()) {
            print("CREATE TABLE " + getDelimitedIdentifier(partition.getKey()) + " PARTITION OF "
                    + getDelimitedIdentifier(table.getName()) + " " + partition.getValue());
            printEndOfStatement();
        }
    }

    public void addColumn(Table table, Column column) throws IOException {
        print("ALTER TABLE " + getDelimitedIdentifier(table.getName()) + " ADD COLUMN " + getColumnDefinition(column));
        printEndOfStatement();
    }

    public void dropColumn(Table table, Column column) throws IOException {
        print("ALTER TABLE " + getDelimitedIdentifier(table.getName()) + " DROP COLUMN " + getColumnIdentifier(column.getName()));
        printEndOfStatement();
    }

    public void createPrimaryKey(Table table, Column[] primaryKeyColumns) throws IOException {
        // An empty key array prints nothing at all.
        if (primaryKeyColumns.length == 0) {
            return;
        }
        print("ALTER TABLE " + getDelimitedIdentifier(table.getName()) + " ADD PRIMARY KEY (" + quoteList(names(primaryKeyColumns)) + ")");
        printEndOfStatement();
    }

    /** CREATE INDEX without the end of statement (the caller prints it). */
    public void createIndex(Table table, Index index) throws IOException {
        // The statement is left open with no ";", so the caller must close it.
        StringJoiner columns = new StringJoiner(", ");
        for (IndexColumn column : index.getColumns()) {
            columns.add(getColumnIdentifier(column.getName()));
        }
        print("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + getDelimitedIdentifier(index.getName())
                + " ON " + getDelimitedIdentifier(table.getName()) + " (" + columns + ")");
    }

    public void dropIndex(Table table, Index index) throws IOException {
        print("DROP INDEX " + getDelimitedIdentifier(index.getName()));
        printEndOfStatement();
    }

    public void createForeignKey(Database database, Table table, ForeignKey foreignKey) throws IOException {
        StringJoiner local = new StringJoiner(", ");
        StringJoiner foreign = new StringJoiner(", ");
        // Both lists are filled in reference order, so the nth local column pairs with the nth
        // foreign column.
        for (Reference reference : foreignKey.getReferences()) {
            local.add(getColumnIdentifier(reference.getLocalColumnName()));
            foreign.add(getColumnIdentifier(reference.getForeignColumnName()));
        }
        // NOT VALID adds the key without checking the rows already in the table.
        print("ALTER TABLE " + getDelimitedIdentifier(table.getName()) + " ADD CONSTRAINT " + getDelimitedIdentifier(foreignKey.getName())
                + " FOREIGN KEY (" + local + ") REFERENCES " + getDelimitedIdentifier(foreignKey.getForeignTableName())
                + " (" + foreign + ")" + (foreignKey.isNotValid() ? " NOT VALID" : ""));
        printEndOfStatement();
    }

    public void dropForeignKey(Table table, ForeignKey foreignKey) throws IOException {
        dropConstraint(table, foreignKey.getName());
    }

    /**
     * The constraint, and the condition as given in its comment (the reader takes it from there,
     * since PostgreSQL rewrites the definition).
     */
    public void createCheckConstraint(Table table, CheckConstraint constraint) throws IOException {
        // a condition read back from the database may hold CHECK and NOT VALID itself
        String condition = constraint.getCondition().trim().replaceFirst("(?i)\\s+NOT\\s+VALID$", "");
        // CHECK ( ) is added only when the text does not already start with CHECK, e.g. a > 0
        // gives CHECK (a > 0), while CHECK (a > 0) NOT VALID loses only its NOT VALID suffix.
        if (!condition.matches("(?is)CHECK\\s*\\(.*")) {
            condition = "CHECK (" + condition + ")";
        }
        // Both names are quoted once and used in the ALTER TABLE and in the COMMENT.
        String tableName = getDelimitedIdentifier(table.getName()), name = getDelimitedIdentifier(constraint.getName());
        print("ALTER TABLE " + tableName + " ADD CONSTRAINT " + name + " " + condition + (constraint.isNotValid() ? " NOT VALID" : ""));
        printEndOfStatement();
        // Stores the condition as given, before trimming and stripping, so the model reader can
        // return that exact text instead of the database's rewritten definition.
        print("COMMENT ON CONSTRAINT " + name + " ON " + tableName + " IS " + literal(constraint.getCondition()));
        printEndOfStatement();
    }

    public void dropCheckConstraint(Table table, CheckConstraint constraint) throws IOException {
        dropConstraint(table, constraint.getName());
    }

    /**
     * Shared by the foreign key and check constraint drops, which differ only in where the name
     * comes from.
     */
    protected void dropConstraint(Table table, String name) throws IOException {
        print("ALTER TABLE " + getDelimitedIdentifier(table.getName()) + " DROP CONSTRAINT " + getDelimitedIdentifier(name));
        printEndOfStatement();
    }

    /** The PCK line of an index that was not created: INDEX;classId;name. */
    public void createSkippedIndex(Table table, Index index) throws IOException {
        // A plain line with no ";", and a null class id is written as the text null by string
        // concatenation.
        println("INDEX;" + table.getClassId() + ";" + index.getName());
    }

    /** The PCK line of a check constraint that was not created: CONSTRAINT;classId;name. */
    public void createSkippedCheckConstraint(Table table, CheckConstraint constraint) throws IOException {
        println("CONSTRAINT;" + table.getClassId() + ";" + constraint.getName());
    }

    public void createViewDdl(Table table, ViewDdl view) throws IOException {
        printStatement(view.getDdl());
    }

    public void dropViewDdl(ViewDdl view) throws IOException {
        // IF EXISTS keeps the statement from failing when the view is already gone.
        print("DROP VIEW IF EXISTS " + getDelimitedIdentifier(view.getName()));
        printEndOfStatement();
    }

    /** The trigger function, then the trigger. */
    public void createTrigger(ExistingTrigger trigger) throws IOException {
        // The function, when present, is printed as its own statement before the trigger body.
        if (trigger.getTriggerFunction() != null) {
            printStatement(trigger.getTriggerFunction());
        }
        printStatement(trigger.getTriggerBody());
    }

    /** The trigger function replaced, the trigger dropped and created again. */
    public void updateTrigger(ExistingTrigger trigger) throws IOException {
        // Group 1 is the table after the first ON, quotes kept, e.g. CREATE TRIGGER t BEFORE
        // INSERT ON "s"."tab" FOR EACH ROW ... gives "s"."tab".
        Matcher matcher = TRIGGER_TABLE.matcher(trigger.getTriggerBody());
        if (trigger.getTriggerFunction() != null) {
            printStatement(trigger.getTriggerFunction());
        }
        // When no ON clause matches, no DROP is printed and only the body follows.
        if (matcher.find()) {
            // The matched table text is used as written, not quoted again.
            print("DROP TRIGGER IF EXISTS " + getDelimitedIdentifier(trigger.getName()) + " ON " + matcher.group(1));
            printEndOfStatement();
        }
        printStatement(trigger.getTriggerBody());
    }

    public void dropTrigger(NonExistingTrigger trigger) throws IOException {
        printStatement(trigger.getDropDdl());
    }

    /** The text as one statement; a closing ';' of its own is kept. */
    protected void printStatement(String sql) throws IOException {
        // Trims first, so "select 1;  " and "select 1" both end up as select 1; followed by a line
        // break and one empty line.
        String text = sql.trim();
        if (text.endsWith(";")) {
            println(text);
            println();
        } else {
            print(text);
            printEndOfStatement();
        }
    }

    /** Starts storing the next statement as a postponed action instead of running it. */
    public void createPostponedPrefix(String classId, String qual, String indexName, String group, String type)
            throws IOException {
        // Printed without a line break, so the statement that follows goes straight into the
        // dollar-quoted ddl value.
        print(getPostponedPrefix(classId, qual, indexName, group, type));
    }

    /** The insert that stores the text up to POSTPONED_POSTFIX as a postponed action. */
    public static String getPostponedPrefix(String classId, String qual, String indexName, String group, String type) {
        // Each key goes through literal, so a null key is stored as SQL null; the ddl value opens
        // with $postponed$, so the statement text and its own quotes are stored unchanged until
        // POSTPONED_POSTFIX.
        return "insert into postponed_actions(class_id, qual, index_name, action_group, action_type, ddl) values ("
                + literal(classId) + ", " + literal(qual) + ", " + literal(indexName) + ", " + literal(group) + ", "
                + literal(type) + ", $postponed$";
    }

    /**
     * Closes the dollar quote, the values list and the insert in one piece.
     */
    public static final String POSTPONED_POSTFIX = "$postponed$);";

    public void createPostponedPostfix() throws IOException {
        // Already holds the ";", so only the empty line is added, matching the layout of
        // printEndOfStatement.
        println(POSTPONED_POSTFIX);
        println();
    }

    public void deletePostponed(String classId, String qual, String indexName, String group, String type)
            throws IOException {
        // Matches the same five keys the insert stored, comparing a null key with is null, since =
        // null matches no row in SQL.
        print("delete from postponed_actions where class_id " + equalsOrNull(classId) + " and qual " + equalsOrNull(qual)
                + " and index_name " + equalsOrNull(indexName) + " and action_group " + equalsOrNull(group)
                + " and action_type " + equalsOrNull(type));
        printEndOfStatement();
    }

    private static String equalsOrNull(String value) {
        return value == null ? "is null" : "= " + literal(value);
    }
}
