package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * NOT NULL of a column, stored as a postponed action instead of being run; needRemove drops the
 * action stored before for the column.
 */
public class PostponedColumnChange extends TableChangeImplBase implements IColumnChange {

    public static final String ACTION_GROUP = "CREATE_RESTRICTIONS";
    public static final String ACTION_TYPE = "NOT_NULL";

    private final Column column;
    private final boolean needRemove;

    public PostponedColumnChange(Table table, Column column, boolean needRemove) {
        super(table);
        this.column = column;
        this.needRemove = needRemove;
    }

    @Override
    public Column getColumn() {
        return column;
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

    /** The model column takes the desired NOT NULL. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        findChangedTable(model, caseSensitive).findColumn(column.getName(), caseSensitive).setRequired(column.isRequired());
    }
}
