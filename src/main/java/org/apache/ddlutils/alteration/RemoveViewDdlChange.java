/*
 * Holds a view definition and, on apply, asks the model's table of the same name to remove it.
 * Unlike the other changes here, it implements no I*Change interface.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;

/**
 * Drops a view that uses the table; getNewViewDdl is the view dropped.
 */
public class RemoveViewDdlChange extends TableChangeImplBase {

    private final ViewDdl viewDdl;

    public RemoveViewDdlChange(Table table, ViewDdl viewDdl) {
        super(table);
        this.viewDdl = viewDdl;
    }

    public ViewDdl getNewViewDdl() {
        return viewDdl;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        // The held ViewDdl object is passed as is. CloneHelper copies view DDLs by reference, so a
        // cloned table holds these same objects.
        findChangedTable(model, caseSensitive).removeViewDdl(viewDdl);
    }
}
