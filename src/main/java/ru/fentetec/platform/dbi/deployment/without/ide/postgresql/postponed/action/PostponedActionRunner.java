package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.model.Database;

/**
 * Script that runs stored postponed actions (table postponed_actions) and removes them.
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
     * For each Action among the changes: its DDL, then the delete of its row.
     */
    public static List<String> getSqlScript(List<ModelChange> changes) {
        return changes.stream().filter(Action.class::isInstance).map(Action.class::cast)
                .map(a -> a.ddl.trim() + (a.ddl.trim().endsWith(";") ? "" : ";")
                        + "\ndelete from postponed_actions where id = " + a.id + ";")
                .collect(Collectors.toList());
    }
}
