package ru.fentetec.platform.dbi.deployer.runner;

import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public interface Command {

	void run();

	/**
	 * Adds the file of -log to the root logger beside the console.
	 */
	static void addLogFile(String fileLog) {
		if (fileLog == null) {
			return;
		}
		// the context of LogManager.getLogger(Class), not the one Application.run initializes
		LoggerContext ctx = (LoggerContext) LogManager.getContext(Command.class.getClassLoader(), false);
		Configuration cfg = ctx.getConfiguration();
		FileAppender appender = FileAppender.newBuilder().setName("dbi-log-file").withFileName(fileLog)
				.setLayout(PatternLayout.newBuilder().withPattern("%d %-5p %m%n").withConfiguration(cfg).build())
				.setConfiguration(cfg).build();
		appender.start();
		cfg.addAppender(appender);
		cfg.getRootLogger().addAppender(appender, Level.ALL, null);
		ctx.updateLoggers();
	}

	/**
	 * Prints every error the deployer returned; the counts are printed by the caller.
	 */
	static void printErrors(Logger logger, List<DBIElementException> errors) {
		logger.info("Ошибок: {}", errors.size());
		for (DBIElementException e : errors) {
			logger.error(e.getName() == null || e.getName().isEmpty() ? e.getMessage() : e.getName() + ": " + e.getMessage());
		}
	}

	static Logger logger(Class<?> cls) {
		return LogManager.getLogger(cls);
	}
}
