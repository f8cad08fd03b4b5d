/*
 * Runs the postponed actions of the chosen groups. Each flag adds one group name; with none chosen
 * it logs an error and stops. Otherwise ScriptsGroupsDeployer.postponedActions runs those groups
 * with the connection, folder and apply flag, and the errors are printed.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsGroupsDeployer;

@Parameters(commandDescription = "Выполнение отложенных действий выбранных групп")
public class PostponedRun extends ParameterList.PostponedActionsParameters implements Command {
	private static final Logger logger = Command.logger(PostponedRun.class);

	@Override
	public void run() {
		Command.addLogFile(fileLog);
		List<String> groups = new ArrayList<>();
		if (create_restrictions) {
			// The group name is taken from the PostponedColumnChange constant, so both places use
			// the same name.
			groups.add(PostponedColumnChange.ACTION_GROUP);
		}
		if (fill_system_columns) {
			groups.add("FILL_SYSTEM_COLUMNS");
		}
		if (groups.isEmpty()) {
			logger.error("Не выбрана группа отложенных действий: укажите -create_restrictions и/или -fill_system_columns");
			return;
		}
		ScriptsGroupsDeployer deployer = ScriptsGroupsDeployer.postponedActions(groups);
		deployer.setConnectionDate(url, user, pwd, schema);
		deployer.setFolder(folder);
		deployer.setApplyMode(apply);
		Command.printErrors(logger, deployer.run());
	}
}
