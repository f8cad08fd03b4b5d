package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Справка по всем командам или по командам, указанным после неё")
public class HelpCommand extends ParameterList.HelpParameters {

	/**
	 * The usage of every command, or of each command named after the help command.
	 */
	public void printHelp(JCommander jc) {
		if (name.isEmpty()) {
			jc.usage();
			return;
		}
		for (String command : name) {
			if (jc.getCommands().containsKey(command)) {
				jc.getUsageFormatter().usage(command);
			} else {
				jc.getConsole().println("Неизвестная команда: " + command);
			}
		}
	}
}
