/*
 * Update change for log triggers, built by LoggingTrigger.getUpdateChange; it differs from its
 * parent only by reporting itself as implemented.
 */
package org.apache.ddlutils.alteration.trigger.update;

import org.apache.ddlutils.alteration.trigger.UpdateTriggerDdlChange;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;

public class UpdateLogTriggerDdlChange extends UpdateTriggerDdlChange {

    public UpdateLogTriggerDdlChange(Table changedTable, ExistingTrigger trigger) {
        super(changedTable, trigger);
    }

    @Override
    public boolean isImplemented() {
        return true;
    }
}
