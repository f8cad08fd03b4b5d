/*
 * Exposes the table and the column of a column change.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

public interface IColumnChange extends TableChange {

    Table getTable();

    Column getColumn();
}
