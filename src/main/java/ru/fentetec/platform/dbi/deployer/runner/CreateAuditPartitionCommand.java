package ru.fentetec.platform.dbi.deployer.runner;

import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsGroupsDeployer;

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
