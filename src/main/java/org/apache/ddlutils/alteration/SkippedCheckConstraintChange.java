package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * A check constraint that is not created, only listed in skipped.pck; the model stays as it is.
 */
public class SkippedCheckConstraintChange extends TableChangeImplBase implements ICheckConstraintChange {

    private final CheckConstraint newCheckConstraint;

    public SkippedCheckConstraintChange(Table table, CheckConstraint newCheckConstraint) {
        super(table);
        this.newCheckConstraint = newCheckConstraint;
    }

    public CheckConstraint getNewCheckConstraint() {
        return newCheckConstraint;
    }

    @Override
    public CheckConstraint getConstraint() {
        return newCheckConstraint;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
    }
}
