/*
 * Removal of a log trigger, built from the trigger to drop and the existing trigger, both passed
 * on to RemoveTriggerDdlChange. isImplemented returns true, so SQL is written for it.
 */
package org.apache.ddlutils.alteration.trigger.remove;

import org.apache.ddlutils.alteration.trigger.RemoveTriggerDdlChange;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;

public class RemoveLogTriggerDdlChange extends RemoveTriggerDdlChange {

    public RemoveLogTriggerDdlChange(Table changedTable, NonExistingTrigger dropTrigger, ExistingTrigger trigger) {
        super(changedTable, dropTrigger, trigger);
    }

    @Override
    public boolean isImplemented() {
        return true;
    }
}
