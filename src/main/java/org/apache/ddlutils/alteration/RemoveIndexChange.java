/*
 * Drops an index from the model's table of the same name. UpdateIndexChange extends this class, so
 * a changed index goes through this same removal.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

public class RemoveIndexChange extends TableChangeImplBase implements IIndexChange {

    private final Index index;

    public RemoveIndexChange(Table table, Index index) {
        super(table);
        this.index = index;
    }

    @Override
    public Index getIndex() {
        return index;
    }

    /** Removes the index of the same name. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // Only the name and caseSensitive are passed, so an index whose columns differ in model is
        // still matched.
        table.removeIndex(table.findIndex(index.getName(), caseSensitive));
    }
}
