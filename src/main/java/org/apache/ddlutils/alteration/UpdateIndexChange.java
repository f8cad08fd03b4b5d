package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * An index whose definition changed: it is dropped as a RemoveIndexChange (and created again by
 * its own add change).
 */
public class UpdateIndexChange extends RemoveIndexChange {

    public UpdateIndexChange(Table table, Index index) {
        super(table, index);
    }
}
