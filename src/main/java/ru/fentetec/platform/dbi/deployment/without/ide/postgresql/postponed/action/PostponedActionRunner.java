package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.model.Database;

/**
 * Script that runs stored postponed actions (table postponed_actions) and removes those that succeed.
 */
public class PostponedActionRunner {

    private PostponedActionRunner() {
    }

    /**
     * One stored action read from postponed_actions; it changes no model.
     */
    public static class Action implements ModelChange {
        private final long id;
        private final String ddl;

        public Action(long id, String ddl) {
            this.id = id;
            this.ddl = ddl;
        }

        @Override
        public void apply(Database model, boolean caseSensitive) {
        }
    }

    /**
     * For each Action among the changes one DO block: its DDL, then the delete of its row, so the
     * row goes only when the DDL succeeds. The dollar tag holds the id and is lengthened while the
     * DDL contains it.
     */
    public static List<String> getSqlScript(List<ModelChange> changes) {
        return changes.stream().filter(Action.class::isInstance).map(Action.class::cast).map(a -> {
            String ddl = a.ddl.trim();
            String tag = "$pa" + a.id;
            while (ddl.contains(tag + "$")) {
                tag += "_";
            }
            tag += "$";
            return "DO " + tag + "\nBEGIN\n" + ddl + (ddl.endsWith(";") ? "" : ";")
                    + "\nDELETE FROM postponed_actions WHERE id = " + a.id + ";\nEND " + tag + ";";
        }).collect(Collectors.toList());
    }
}
