/*
 * A trigger present in a model, carrying its body and function text. Its getAddChange and
 * getUpdateChange methods let a subclass choose which change class describes adding or updating
 * it, and LoggingTrigger overrides both.
 */
package org.apache.ddlutils.model.trigger;

import org.apache.ddlutils.alteration.trigger.AddTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.UpdateTriggerDdlChange;
import org.apache.ddlutils.model.Table;

public class ExistingTrigger extends Trigger {

    protected String triggerBody;
    protected String triggerFunction;

    public String getTriggerBody() {
        return triggerBody;
    }

    public void setTriggerBody(String triggerBody) {
        this.triggerBody = triggerBody;
    }

    public String getTriggerFunction() {
        return triggerFunction;
    }

    public void setTriggerFunction(String triggerFunction) {
        this.triggerFunction = triggerFunction;
    }

    /**
     * In this class the result is an empty string for every classId.
     */
    public String createTriggerDrop(String classId) {
        return "";
    }

    /**
     * The change is built from the trigger argument, not from this object.
     */
    public AddTriggerDdlChange getAddChange(Table table, ExistingTrigger trigger) {
        return new AddTriggerDdlChange(table, trigger);
    }

    public UpdateTriggerDdlChange getUpdateChange(Table table, ExistingTrigger trigger) {
        return new UpdateTriggerDdlChange(table, trigger);
    }
}
