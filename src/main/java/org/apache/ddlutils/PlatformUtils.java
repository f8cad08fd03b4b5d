/*
 * Static helpers around a Platform: they create the PostgreSQL or Oracle platform, compute the
 * changes between a current and a desired model, render those changes as SQL, and run a script on
 * a JDBC connection. Rendering the SQL applies each change to the current model, so afterwards
 * that model object already reflects the script. A script produced this way can be passed to
 * evaluateBatch, which cuts it into statements with splitStatements.
 */
package org.apache.ddlutils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.pck.PckFilter;
import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.platform.oracle.Oracle10Platform;
import org.apache.ddlutils.platform.postgresql.PostgreSql12Platform;

public class PlatformUtils {

    private PlatformUtils() {
    }

    /**
     * Works only after a platform class has been registered under this name with PlatformFactory;
     * otherwise it throws IllegalStateException.
     */
    public static Platform createNewPlatformInstance() {
        return PlatformFactory.createNewPlatformInstance(PostgreSql12Platform.DATABASENAME);
    }

    public static Platform createNewPlatformOracleInstance() {
        return PlatformFactory.createNewPlatformInstance(Oracle10Platform.DATABASENAME);
    }

    public static List<ModelChange> getChangesForGenerateDdl(Platform platform, Database currentModel, Database desiredModel) {
        return platform.getChanges(currentModel, desiredModel);
    }

    public static List<ModelChange> getChangesByPckForGenerateDdl(Platform platform, Database currentModel,
            Database desiredModel, Map<String, PckObject> infoFromPck) {
        // The changes are computed first, then PckFilter narrows them using currentModel and
        // infoFromPck.
        return PckFilter.filterChangesByPck(currentModel, platform.getChanges(currentModel, desiredModel), infoFromPck);
    }

    /**
     * SQL of the changes; currentModel is updated by the changes as they are written.
     */
    public static String getSqlForChanges(Platform platform, Database currentModel, List<ModelChange> changes) {
        return platform.getChangesSql(currentModel, changes);
    }

    /**
     * Compares the models and writes the SQL without running it; fills getCreateDDLChangeChanges.
     */
    public static void alterModelNoExecute(Platform platform, Database currentModel, Database desiredModel) {
        // The SQL text is thrown away; the call is made for its effects on currentModel and on the
        // temporary-table DDL the platform keeps.
        platform.getChangesSql(currentModel, platform.getChanges(currentModel, desiredModel));
    }

    /**
     * Runs the script statement by statement in autocommit mode; a failing statement is returned
     * as an error (named by the statement) and the next one runs.
     */
    public static List<DBIElementException> evaluateBatch(Connection connection, Platform platform, String script) {
        List<DBIElementException> errors = new ArrayList<>();
        try {
            // With autocommit each statement is committed on its own, so a later failure does not
            // undo earlier ones; if autocommit cannot be set, nothing runs and a single error with
            // an empty name is returned.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            errors.add(new DBIElementException(e.getMessage(), ""));
            return errors;
        }
        for (String sql : splitStatements(script)) {
            // Each SQL text gets a new Statement, which try-with-resources closes even when
            // execution fails.
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            } catch (SQLException e) {
                errors.add(new DBIElementException(e.getMessage(), sql));
            }
        }
        return errors;
    }

    /**
     * Splits at ';' outside quotes ('', ""), dollar quotes ($tag$) and comments; comments before a
     * statement and statements holding only comments are dropped.
     */
    static List<String> splitStatements(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean hasCode = false;
        int i = 0;
        int n = script.length();
        while (i < n) {
            char c = script.charAt(i);
            // end is the index just after the token that starts at i; by default that token is a
            // single character.
            int end = i + 1;
            if (c == '\'' || c == '"') {
                // Example: in 'it''s' the first search stops at the doubled quote, the loop skips
                // past it, and end lands after the last quote; an unclosed literal runs to the end
                // of the script.
                end = script.indexOf(c, i + 1);
                // '' and "" inside a literal are escapes
                while (end >= 0 && end + 1 < n && script.charAt(end + 1) == c) {
                    end = script.indexOf(c, end + 2);
                }
                end = end < 0 ? n : end + 1;
            } else if (c == '-' && script.startsWith("--", i)) {
                end = script.indexOf('\n', i);
                end = end < 0 ? n : end;
            } else if (c == '/' && script.startsWith("/*", i)) {
                end = script.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (c == '$' && (i == 0 || !Character.isLetterOrDigit(script.charAt(i - 1)) && script.charAt(i - 1) != '_')) {
                int tagEnd = i + 1;
                // Tag characters are letters and underscores, with digits allowed only after the
                // first one, so $1 is not a tag and $$ is the empty tag.
                while (tagEnd < n && (Character.isLetter(script.charAt(tagEnd)) || script.charAt(tagEnd) == '_'
                        || tagEnd > i + 1 && Character.isDigit(script.charAt(tagEnd)))) {
                    tagEnd++;
                }
                // Without a closing '$', end stays at i + 1 and the '$' is copied as a plain
                // character.
                if (tagEnd < n && script.charAt(tagEnd) == '$') {
                    String tag = script.substring(i, tagEnd + 1);
                    end = script.indexOf(tag, tagEnd + 1);
                    end = end < 0 ? n : end + tag.length();
                }
            } else if (c == ';') {
                // Empty statements, such as ;; or a ';' that follows only comments, add nothing.
                if (hasCode) {
                    result.add(current.toString().trim());
                }
                current.setLength(0);
                hasCode = false;
                i++;
                continue;
            }
            boolean comment = c == '-' && script.startsWith("--", i) || c == '/' && script.startsWith("/*", i);
            hasCode |= !comment && !Character.isWhitespace(c);
            // comments and blanks before a statement are left out of it
            if (hasCode) {
                current.append(script, i, end);
            }
            i = end;
        }
        // Example: "a; 'x;y'; -- c\n b" gives three statements: a, 'x;y' and b.
        if (hasCode) {
            result.add(current.toString().trim());
        }
        return result;
    }
}
