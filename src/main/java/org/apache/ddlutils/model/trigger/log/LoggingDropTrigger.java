package org.apache.ddlutils.model.trigger.log;

import org.apache.ddlutils.model.trigger.NonExistingTrigger;

/**
 * The drop form of a logging (LOG_...) trigger.
 */
public class LoggingDropTrigger extends NonExistingTrigger {
}
