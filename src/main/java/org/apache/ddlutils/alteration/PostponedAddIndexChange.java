/*
 * Records an index creation that is stored as a postponed action under action type "INDEX" instead
 * of being run. The needRemove flag is carried along for the code that handles the stored actions.
 * apply finds the model's table of the same name and adds a copy of newIndex bound to that table.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * Creation of an index stored as a postponed action instead of being run.
 */
public class PostponedAddIndexChange extends TableChangeImplBase implements IIndexChange {

    /**
     * Reusing the column change's group puts postponed NOT NULL and index actions in the same
     * "CREATE_RESTRICTIONS" group.
     */
    public static final String ACTION_GROUP = PostponedColumnChange.ACTION_GROUP;
    public static final String ACTION_TYPE = "INDEX";

    private final Index newIndex;
    private final boolean needRemove;

    /** needRemove drops the action stored before for the index. */
    public PostponedAddIndexChange(Table table, Index newIndex, boolean needRemove) {
        super(table);
        this.newIndex = newIndex;
        this.needRemove = needRemove;
    }

    public Index getNewIndex() {
        return newIndex;
    }

    @Override
    public Index getIndex() {
        return newIndex;
    }

    public boolean isNeedRemove() {
        return needRemove;
    }

    public String getActionGroupName() {
        return ACTION_GROUP;
    }

    public String getActionTypeName() {
        return ACTION_TYPE;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // The copy's index columns are looked up by name in the model's table, so the added index
        // refers to that table's columns and not to those of the table the change was built from.
        table.addIndex(CLONE_HELPER.clone(newIndex, table, caseSensitive));
    }
}
