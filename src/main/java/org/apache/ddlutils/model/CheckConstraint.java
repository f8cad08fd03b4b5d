/*
 * Mutable holder of a check constraint's name, condition text and NOT VALID flag. The constructor
 * sets name and condition, and notValid stays false until setNotValid is called. CloneHelper
 * copies all three fields into a new object.
 */
package org.apache.ddlutils.model;

/**
 * A check constraint: its name and condition; NOT VALID when notValid is set.
 */
public class CheckConstraint {

    private String name;
    private String condition;
    private boolean notValid;

    public CheckConstraint(String name, String condition) {
        this.name = name;
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isNotValid() {
        return notValid;
    }

    public void setNotValid(boolean notValid) {
        this.notValid = notValid;
    }
}
