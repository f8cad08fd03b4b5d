package org.apache.ddlutils.platform;

import java.util.List;

import org.apache.ddlutils.alteration.TableChange;
import org.apache.ddlutils.alteration.TableDefinitionChangesPredicate;
import org.apache.ddlutils.model.Table;

/**
 * Changes of a table are supported when each one is (isSupported).
 */
public class DefaultTableDefinitionChangesPredicate implements TableDefinitionChangesPredicate {

    @Override
    public boolean areSupported(Table intermediateTable, List<TableChange> changes) {
        for (TableChange change : changes) {
            if (!isSupported(intermediateTable, change)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the change can be made on the table in place. */
    protected boolean isSupported(Table intermediateTable, TableChange change) {
        return true;
    }
}
