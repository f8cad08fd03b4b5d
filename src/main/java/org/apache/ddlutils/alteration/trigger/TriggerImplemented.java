package org.apache.ddlutils.alteration.trigger;

/**
 * Tells whether the platform writes SQL for a trigger change.
 */
public interface TriggerImplemented {

    boolean isImplemented();
}
