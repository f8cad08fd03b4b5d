/*
 * Lets handlers read the table and the constraint of a check constraint change.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Table;

public interface ICheckConstraintChange extends TableChange {

    Table getTable();

    CheckConstraint getConstraint();
}
