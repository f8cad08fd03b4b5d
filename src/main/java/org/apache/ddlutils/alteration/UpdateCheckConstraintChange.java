package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Table;

/**
 * A check constraint whose condition changed: it is dropped as a RemoveCheckConstraintChange
 * (and created again by its own add change).
 */
public class UpdateCheckConstraintChange extends RemoveCheckConstraintChange {

    public UpdateCheckConstraintChange(Table table, CheckConstraint constraint) {
        super(table, constraint);
    }
}
