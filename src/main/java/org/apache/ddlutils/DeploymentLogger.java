package org.apache.ddlutils;

import org.apache.logging.log4j.Logger;

/**
 * Deployment log over log4j: step marks the start of a stage.
 */
public class DeploymentLogger {

    private final Logger logger;

    public DeploymentLogger(Logger logger) {
        this.logger = logger;
    }

    public void step(String message) {
        logger.info("=== {}", message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void error(String message) {
        logger.error(message);
    }
}
