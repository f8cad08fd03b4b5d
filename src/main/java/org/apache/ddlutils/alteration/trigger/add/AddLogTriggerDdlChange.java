/*
 * Log-trigger addition that reports isImplemented as true, so SQL is written for it. Its model
 * handling is inherited from AddTriggerDdlChange.
 */
package org.apache.ddlutils.alteration.trigger.add;

import org.apache.ddlutils.alteration.trigger.AddTriggerDdlChange;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;

public class AddLogTriggerDdlChange extends AddTriggerDdlChange {

    public AddLogTriggerDdlChange(Table changedTable, ExistingTrigger trigger) {
        super(changedTable, trigger);
    }

    @Override
    public boolean isImplemented() {
        return true;
    }
}
