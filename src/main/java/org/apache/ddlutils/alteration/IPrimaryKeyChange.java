/*
 * Marks a primary key change and exposes its table.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Table;

public interface IPrimaryKeyChange extends TableChange {

    Table getTable();
}
