/*
 * Adds a view definition to its table; the ViewDdl object itself, not a clone, is stored in the
 * model's table.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;

/**
 * Creates (or replaces) a view that uses the table.
 */
public class AddViewDdlChange extends TableChangeImplBase {

    /**
     * Comes from the desired model or, when a dropped view is restored, from the current one.
     */
    private final ViewDdl newViewDdl;

    public AddViewDdlChange(Table table, ViewDdl newViewDdl) {
        super(table);
        this.newViewDdl = newViewDdl;
    }

    public ViewDdl getNewViewDdl() {
        return newViewDdl;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        findChangedTable(model, caseSensitive).addViewDdl(newViewDdl);
    }
}
