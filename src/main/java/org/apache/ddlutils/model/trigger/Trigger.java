package org.apache.ddlutils.model.trigger;

/**
 * A trigger of a table, known by its name; the type comes from the name prefix.
 */
public class Trigger {

    protected String name;
    protected TriggerFactory.Type type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TriggerFactory.Type getType() {
        return type;
    }

    public void setType(TriggerFactory.Type type) {
        this.type = type;
    }
}
