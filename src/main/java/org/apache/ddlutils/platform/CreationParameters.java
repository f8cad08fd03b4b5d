package org.apache.ddlutils.platform;

/**
 * Parameters passed along to each processChange call; none are used yet.
 */
public class CreationParameters {
}
