/*
 * Runs the clean command: it sends logging to the optional log file and gives a DbiCleanerArchive
 * the connection, archive, PCK path, output folder and apply flag. It then runs the cleaner and
 * logs the class, index and constraint counts before the errors the run returned.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameters;

import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiCleanerArchive;

@Parameters(commandDescription = "Удаление индексов и ограничений, которых нет в архиве, и устаревших представлений vw_c2o_*")
public class CleanCommand extends ParameterList.CleanParameters implements Command {
	private static final Logger logger = Command.logger(CleanCommand.class);

	@Override
	public void run() {
		Command.addLogFile(fileLog);
		DbiCleanerArchive cleaner = new DbiCleanerArchive();
		cleaner.setConnectionDate(url, user, pwd, schema);
		// The second argument is always true here, while DeleteCommand passes true only when an
		// archive path is given.
		cleaner.initFileWorker(pathJarFile, true);
		cleaner.setPckFilePath(pathPckFile);
		cleaner.setFolder(folder);
		cleaner.setApplyMode(apply);
		var errors = cleaner.run();
		logger.info("Классов: {}", cleaner.getCountHbm());
		logger.info("Индексов: {}", cleaner.getCountIndexes());
		logger.info("Ограничений: {}", cleaner.getCountConstraints());
		Command.printErrors(logger, errors);
	}
}
