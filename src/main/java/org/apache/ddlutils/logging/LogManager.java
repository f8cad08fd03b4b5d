/*
 * Static access to loggers. getLogger delegates to Log4j 2, and getDeploymentLogger wraps that
 * logger in a new DeploymentLogger on each call. The private constructor prevents instances.
 */
package org.apache.ddlutils.logging;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.logging.log4j.Logger;

public class LogManager {

    private LogManager() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return org.apache.logging.log4j.LogManager.getLogger(clazz);
    }

    public static DeploymentLogger getDeploymentLogger(Class<?> clazz) {
        return new DeploymentLogger(getLogger(clazz));
    }
}
