/*
 * Exposes the table and the foreign key of a key change.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

public interface IForeignKeyChange extends TableChange {

    Table getTable();

    ForeignKey getForeignKey();
}
