package org.apache.ddlutils.model.trigger;

/**
 * A trigger to drop: its name and the DDL that drops it.
 */
public class NonExistingTrigger extends Trigger {

    protected String dropDdl;

    public String getDropDdl() {
        return dropDdl;
    }

    public void setDropDdl(String dropDdl) {
        this.dropDdl = dropDdl;
    }
}
