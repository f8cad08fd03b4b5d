package org.apache.ddlutils.alteration;

import java.util.List;

import org.apache.ddlutils.model.Table;

/**
 * Tells whether the platform can make the given changes of a table in place.
 */
public interface TableDefinitionChangesPredicate {

    boolean areSupported(Table intermediateTable, List<TableChange> changes);
}
