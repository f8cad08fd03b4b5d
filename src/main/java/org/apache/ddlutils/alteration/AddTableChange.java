package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Creates a table; it carries the table of the desired model.
 */
public class AddTableChange implements ModelChange {

    private final Table newTable;

    public AddTableChange(Table newTable) {
        this.newTable = newTable;
    }

    public Table getNewTable() {
        return newTable;
    }

    /** Adds a copy of the table whose foreign keys point at the tables of model. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        model.addTable(new CloneHelper().clone(newTable, true, model, caseSensitive));
    }
}
