/*
 * Holds the check constraint to drop and exposes it through getRemoveCheckConstraint and, as an
 * ICheckConstraintChange, through getConstraint. apply locates the changed table again by name in
 * the given model and asks that table to remove the held constraint.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Base of the changes that drop a check constraint.
 */
public abstract class RemoveCheckConstraintChangeBase extends TableChangeImplBase implements ICheckConstraintChange {

    private final CheckConstraint removeCheckConstraint;

    protected RemoveCheckConstraintChangeBase(Table table, CheckConstraint removeCheckConstraint) {
        super(table);
        this.removeCheckConstraint = removeCheckConstraint;
    }

    public CheckConstraint getRemoveCheckConstraint() {
        return removeCheckConstraint;
    }

    @Override
    public CheckConstraint getConstraint() {
        return removeCheckConstraint;
    }

    /** Removes the constraint of the same name. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        // Because the table is looked up in model rather than taken from the change, apply works
        // on any model with a table of that name, such as a copy made by CloneHelper.
        findChangedTable(model, caseSensitive).removeCheckConstraint(removeCheckConstraint);
    }
}
