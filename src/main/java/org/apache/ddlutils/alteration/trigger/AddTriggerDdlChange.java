/*
 * Adds a trigger to the model: apply finds the changed table by name in model and hands it the
 * trigger field inherited from AbstractTriggerDdlChange.
 */
package org.apache.ddlutils.alteration.trigger;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;

public class AddTriggerDdlChange extends AbstractTriggerDdlChange {

    public AddTriggerDdlChange(Table changedTable, ExistingTrigger trigger) {
        super(changedTable, trigger);
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        findChangedTable(model, caseSensitive).addTrigger(trigger);
    }
}
