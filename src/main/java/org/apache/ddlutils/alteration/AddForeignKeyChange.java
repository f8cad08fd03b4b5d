/*
 * Carries a foreign key of the desired model to be added to a table, and on apply adds it to the
 * table of that name in a given model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

public class AddForeignKeyChange extends TableChangeImplBase implements IForeignKeyChange {

    private final ForeignKey newForeignKey;

    public AddForeignKeyChange(Table table, ForeignKey newForeignKey) {
        super(table);
        this.newForeignKey = newForeignKey;
    }

    public ForeignKey getNewForeignKey() {
        return newForeignKey;
    }

    /**
     * Returns the same key as getNewForeignKey, for handlers that work through IForeignKeyChange.
     */
    @Override
    public ForeignKey getForeignKey() {
        return newForeignKey;
    }

    /** Adds a copy that points at the columns and foreign table of model. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        table.addForeignKey(CLONE_HELPER.clone(newForeignKey, table, model, caseSensitive));
    }
}
