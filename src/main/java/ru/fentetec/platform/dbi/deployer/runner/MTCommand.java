/*
 * Installs or removes the MT objects. Exactly one of -install and -uninstall must be set; the
 * deployer from ScriptsGroupsDeployer.mt then gets the connection, archive, folder and apply flag,
 * and the errors from its run are printed.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameters;

import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsGroupsDeployer;

@Parameters(commandDescription = "Установка или удаление объектов МТ (репликации)")
public class MTCommand extends ParameterList.MTParameters implements Command {
	private static final Logger logger = Command.logger(MTCommand.class);

	@Override
	public void run() {
		Command.addLogFile(fileLog);
		// Equal flags mean both or neither were given; the message depends on which of the two
		// cases holds.
		if (install == uninstall) {
			logger.error(install ? "Параметры -install и -uninstall не могут быть указаны одновременно"
					: "Укажите один из параметров: -install или -uninstall");
			return;
		}
		ScriptsGroupsDeployer deployer = ScriptsGroupsDeployer.mt(install);
		deployer.setConnectionDate(url, user, pwd, schema);
		deployer.initFileWorker(pathJarFile, true);
		deployer.setFolder(folder);
		deployer.setApplyMode(apply);
		Command.printErrors(logger, deployer.run());
	}
}
