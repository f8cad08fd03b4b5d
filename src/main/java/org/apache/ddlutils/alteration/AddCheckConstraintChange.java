/*
 * Records a check constraint to add to a table; applying it puts what CLONE_HELPER.clone returns
 * for the constraint into the table of that name in a model.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

public class AddCheckConstraintChange extends TableChangeImplBase implements ICheckConstraintChange {

    private final CheckConstraint newCheckConstraint;

    public AddCheckConstraintChange(Table table, CheckConstraint newCheckConstraint) {
        super(table);
        this.newCheckConstraint = newCheckConstraint;
    }

    public CheckConstraint getNewCheckConstraint() {
        return newCheckConstraint;
    }

    /**
     * Returns the same object as getNewCheckConstraint, for code that handles every constraint
     * change through ICheckConstraintChange.
     */
    @Override
    public CheckConstraint getConstraint() {
        return newCheckConstraint;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        findChangedTable(model, caseSensitive).addCheckConstraint(CLONE_HELPER.clone(newCheckConstraint));
    }
}
