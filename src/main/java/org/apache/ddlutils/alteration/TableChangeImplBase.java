package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Base of the changes of one table; apply finds that table again by name in the given model.
 */
public abstract class TableChangeImplBase implements TableChange {

    protected static final CloneHelper CLONE_HELPER = new CloneHelper();

    private final Table changedTable;

    protected TableChangeImplBase(Table changedTable) {
        this.changedTable = changedTable;
    }

    @Override
    public Table getChangedTable() {
        return changedTable;
    }

    public Table getTable() {
        return changedTable;
    }

    public String getChangedTableUpper() {
        return changedTable.getName().toUpperCase();
    }

    /** Class id of the changed table. */
    public String getClassId() {
        return changedTable.getClassId();
    }

    /** The table of the same name in model, or null. */
    public Table findChangedTable(Database model, boolean caseSensitive) {
        return model.findTable(changedTable.getName(), caseSensitive);
    }
}
