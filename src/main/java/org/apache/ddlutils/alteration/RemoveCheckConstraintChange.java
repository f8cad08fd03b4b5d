/*
 * Concrete drop of a check constraint whose behaviour, apply included, all comes from
 * RemoveCheckConstraintChangeBase.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Table;

public class RemoveCheckConstraintChange extends RemoveCheckConstraintChangeBase {

    public RemoveCheckConstraintChange(Table table, CheckConstraint constraint) {
        super(table, constraint);
    }
}
