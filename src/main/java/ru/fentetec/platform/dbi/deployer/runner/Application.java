/*
 * Command-line entry point that sets up console logging at INFO, registers one options object per
 * subcommand with JCommander, parses the arguments and runs the chosen command. Help prints usage
 * from the parser itself; every other command is cast to Command and run. Parse errors are logged
 * and rethrown, and a missing command logs the help names and exits with status 0.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

public class Application {
	private static Logger logger = LogManager.getLogger(Application.class);

	public static void main(String[] args) {
		Application app = new Application();
		app.run(args);
	}

	public void run(String[] args) {
		Configurator.initialize(new DefaultConfiguration());
		Configurator.setRootLevel(Level.INFO);
		JCommander jc = new JCommander();
		jc.setProgramName("java -jar <jarfile>");
		jc.addCommand("-deploy", new DeployerCommand());
		jc.addCommand("-clean", new CleanCommand());
		jc.addCommand("-init", new InitSchemaCommand());
		jc.addCommand("-delete", new DeleteCommand());
		// CommandList.HELP must hold at least three entries: the first is the command name and the
		// next two are its aliases.
		jc.addCommand(CommandList.HELP.get(0), new HelpCommand(), CommandList.HELP.get(1), CommandList.HELP.get(2));
		jc.addCommand("-postponed_actions_run", new PostponedRun());
		jc.addCommand("-mt", new MTCommand());
		jc.addCommand("-create_audit_partitions", new CreateAuditPartitionCommand());

		try {
			jc.parse(args);
		} catch (ParameterException e) {
			logger.error("Parameters error: {}", e.getLocalizedMessage());
			throw new RuntimeException("Parameters error: " + e.getLocalizedMessage());
		}

		if (jc.getParsedCommand() == null) {
			logger.error("Parameters error: {}", CommandList.HELP);
			System.exit(0);
		}

		// Each name maps to one registered object, so index 0 is the instance JCommander filled
		// with the parsed options.
		Object o = jc.getCommands().get(jc.getParsedCommand()).getObjects().get(0);

		if (CommandList.HELP.contains(jc.getParsedCommand())) {
			((HelpCommand) o).printHelp(jc);
		} else {
			((Command) o).run();
		}

	}

}
