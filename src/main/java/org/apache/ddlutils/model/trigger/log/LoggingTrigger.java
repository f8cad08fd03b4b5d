/*
 * Trigger for names that start with "LOG". It builds its add and update changes with the
 * log-specific change classes. It counts two triggers as equal when their names match and the text
 * between the first and last "$function$" markers of their function strings matches, so any text
 * outside the markers is ignored.
 */
package org.apache.ddlutils.model.trigger.log;

import java.util.Objects;

import org.apache.ddlutils.alteration.trigger.AddTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.UpdateTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.add.AddLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.update.UpdateLogTriggerDdlChange;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;

public class LoggingTrigger extends ExistingTrigger {

    private static final String FUNCTION = "$function$";

    @Override
    public AddTriggerDdlChange getAddChange(Table table, ExistingTrigger trigger) {
        return new AddLogTriggerDdlChange(table, trigger);
    }

    @Override
    public UpdateTriggerDdlChange getUpdateChange(Table table, ExistingTrigger trigger) {
        return new UpdateLogTriggerDdlChange(table, trigger);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // The getClass check above guarantees that obj is a LoggingTrigger at this point.
        ExistingTrigger other = (ExistingTrigger) obj;
        if (!Objects.equals(this.name, other.getName())) {
            return false;
        }

        // Example: "AS $function$BEGIN$function$" has its first marker at 3, so the start is 3 +
        // 10 = 13; the last marker is at 18, and substring(13, 18) gives "BEGIN".
        int thisStart = this.triggerFunction.indexOf(FUNCTION) + FUNCTION.length();
        int thisEnd = this.triggerFunction.lastIndexOf(FUNCTION);
        String thisFunction = this.triggerFunction.substring(thisStart, thisEnd);

        int otherStart = other.getTriggerFunction().indexOf(FUNCTION) + FUNCTION.length();
        int otherEnd = other.getTriggerFunction().lastIndexOf(FUNCTION);
        String otherFunction = other.getTriggerFunction().substring(otherStart, otherEnd);

        return Objects.equals(thisFunction, otherFunction);
    }
}
