package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Table;

/**
 * A change of one table.
 */
public interface TableChange extends ModelChange {

    Table getChangedTable();
}
