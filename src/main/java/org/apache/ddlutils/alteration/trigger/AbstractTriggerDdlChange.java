/*
 * Base for trigger changes on a table. It holds the trigger the change is about and orders changes
 * by upper-cased table name, then by upper-cased trigger name. During PCK filtering it passes
 * every instance through unchanged. It reports itself as not implemented unless a subclass
 * overrides that, and subclasses supply apply.
 */
package org.apache.ddlutils.alteration.trigger;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.PckFilterable;
import org.apache.ddlutils.alteration.TableChangeImplBase;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.pck.PckObject;

public abstract class AbstractTriggerDdlChange extends TableChangeImplBase implements Comparable<AbstractTriggerDdlChange>, PckFilterable, TriggerImplemented {

    protected ExistingTrigger trigger;

    protected AbstractTriggerDdlChange(Table changedTable, ExistingTrigger trigger) {
        super(changedTable);
        this.trigger = trigger;
    }

    public ExistingTrigger getTrigger() {
        return trigger;
    }

    /**
     * Upper-casing here is what makes the ordering in compareTo ignore case.
     */
    public String getTriggerNameUpper() {
        return trigger.getName().toUpperCase();
    }

    @Override
    public int compareTo(AbstractTriggerDdlChange o) {
        // Example: changes on tables "orders" and "ORDERS" tie on the first key, so the trigger
        // names decide, and "log_a" sorts before "LOG_B".
        return Comparator
                .comparing(AbstractTriggerDdlChange::getChangedTableUpper)
                .thenComparing(AbstractTriggerDdlChange::getTriggerNameUpper)
                .compare(this, o);
    }

    @Override
    public void filter(Database prev, List<ModelChange> changes, Map<String, PckObject> pckObjects, Database databaseWithCreatedTablesAndColumns, List<ModelChange> resultChanges) {
        resultChanges.add(this);
    }

    @Override
    public boolean isImplemented() {
        return false;
    }
}
