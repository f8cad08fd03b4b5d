/*
 * Carries an index of the desired model and on apply adds a clone of it to the table of that name
 * in a model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

public class AddIndexChange extends TableChangeImplBase implements IIndexChange {

    private final Index newIndex;

    public AddIndexChange(Table table, Index newIndex) {
        super(table);
        this.newIndex = newIndex;
    }

    public Index getNewIndex() {
        return newIndex;
    }

    @Override
    public Index getIndex() {
        return newIndex;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // As for foreign keys, the clone is given the model's table and the case flag.
        table.addIndex(CLONE_HELPER.clone(newIndex, table, caseSensitive));
    }
}
