/*
 * Runs the command that adds audit journal partitions: after attaching the optional log file, it
 * takes the deployer built by ScriptsGroupsDeployer.auditPartitions(), gives it the connection,
 * output folder and apply flag, runs it and prints the errors it returns.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameters;

import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsGroupsDeployer;

@Parameters(commandDescription = "Добавление новых секций журнала аудита")
public class CreateAuditPartitionCommand extends ParameterList.CreatePartitionParemetrs implements Command {
	private static final Logger logger = Command.logger(CreateAuditPartitionCommand.class);

	@Override
	public void run() {
		Command.addLogFile(fileLog);
		ScriptsGroupsDeployer deployer = ScriptsGroupsDeployer.auditPartitions();
		deployer.setConnectionDate(url, user, pwd, schema);
		deployer.setFolder(folder);
		deployer.setApplyMode(apply);
		Command.printErrors(logger, deployer.run());
	}
}
