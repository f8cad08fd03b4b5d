/*
 * Describes removing a trigger from a table, using two trigger objects. The NonExistingTrigger
 * gives the name used for ordering and is what getTrigger returns. The ExistingTrigger is what
 * apply takes out of the table in the model. Like the other trigger changes, it sorts by table
 * name and then trigger name, ignoring case. It keeps itself during PCK filtering and reports
 * itself as not implemented.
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
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.pck.PckObject;

public class RemoveTriggerDdlChange extends TableChangeImplBase implements Comparable<RemoveTriggerDdlChange>, PckFilterable, TriggerImplemented {

    /**
     * The drop-side object, which TriggerFactory.createDropTrigger fills with a name, a drop DDL
     * string and a Type.
     */
    protected NonExistingTrigger dropTrigger;
    /**
     * The trigger as it exists on the table; only apply reads it.
     */
    protected ExistingTrigger trigger;

    public RemoveTriggerDdlChange(Table changedTable, NonExistingTrigger dropTrigger, ExistingTrigger trigger) {
        super(changedTable);
        this.dropTrigger = dropTrigger;
        this.trigger = trigger;
    }

    public NonExistingTrigger getTrigger() {
        return dropTrigger;
    }

    public String getTriggerNameUpper() {
        return dropTrigger.getName().toUpperCase();
    }

    @Override
    public int compareTo(RemoveTriggerDdlChange o) {
        return Comparator
                .comparing(RemoveTriggerDdlChange::getChangedTableUpper)
                .thenComparing(RemoveTriggerDdlChange::getTriggerNameUpper)
                .compare(this, o);
    }

    @Override
    public void filter(Database prev, List<ModelChange> changes, Map<String, PckObject> pckObjects, Database databaseWithCreatedTablesAndColumns, List<ModelChange> resultChanges) {
        resultChanges.add(this);
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        // The table is found by this change's table name in the given model, with caseSensitive
        // deciding how names match; the ExistingTrigger is removed, not dropTrigger.
        findChangedTable(model, caseSensitive).removeTrigger(trigger);
    }

    @Override
    public boolean isImplemented() {
        return false;
    }
}
