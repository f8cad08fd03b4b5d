/*
 * Runs the deploy command: it passes every deploy option to a DbiDeployerArchive and runs it. It
 * then logs the counts of classes, indexes, constraints, views and nested tables, followed by the
 * errors the run returned.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameters;

import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;

@Parameters(commandDescription = "Развёртывание структуры БД по архиву приложения")
public class DeployerCommand extends ParameterList.DeployParameters implements Command {
	private static final Logger logger = Command.logger(DeployerCommand.class);

	@Override
	public void run() {
		Command.addLogFile(fileLog);
		DbiDeployerArchive deployer = new DbiDeployerArchive();
		deployer.setConnectionDate(url, user, pwd, schema);
		deployer.initFileWorker(pathJarFile, true);
		deployer.setPckFilePath(pathPckFile);
		deployer.setFolder(folder);
		deployer.setApplyMode(apply);
		deployer.setPostponed(postponedActionsMode);
		deployer.setIdentifiersWithoutPrecision(identifiersWithoutPrecision);
		deployer.setGenDateTimeJava(useTimestampDatatype);
		// Boolean.TRUE.equals gives false for null as well as for false, so an unset value turns
		// this option off.
		deployer.setSkipExistsUserIndexConstraints(Boolean.TRUE.equals(skipExistsUserIndexConstraints));
		deployer.setValidateConstraints(validateConstraints);
		var errors = deployer.run();
		logger.info("Классов: {}", deployer.getCountHbm());
		logger.info("Индексов: {}", deployer.getCountIndexes());
		logger.info("Ограничений: {}", deployer.getCountConstraints());
		logger.info("Представлений: {}", deployer.getCountViewDdl());
		logger.info("Вложенных таблиц: {}", deployer.getCountNestedTables());
		Command.printErrors(logger, errors);
	}
}
