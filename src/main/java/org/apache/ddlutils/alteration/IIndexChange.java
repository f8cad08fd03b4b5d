/*
 * Exposes the table and the index of an index change.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

public interface IIndexChange extends TableChange {

    Table getTable();

    Index getIndex();
}
