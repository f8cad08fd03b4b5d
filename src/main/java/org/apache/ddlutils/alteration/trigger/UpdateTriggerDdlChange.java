/*
 * Replaces a trigger of a table in a model: apply finds the changed table in the given model and
 * passes the held ExistingTrigger to its updateTrigger.
 */
package org.apache.ddlutils.alteration.trigger;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;

public class UpdateTriggerDdlChange extends AbstractTriggerDdlChange {

    public UpdateTriggerDdlChange(Table changedTable, ExistingTrigger trigger) {
        super(changedTable, trigger);
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        findChangedTable(model, caseSensitive).updateTrigger(this.getTrigger());
    }
}
