/*
 * Runs the delete command: it gives a DbiRemover the connection, the optional archive, the PCK
 * path, the output and backup folders and the apply flag, then prints the errors its run returns.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameters;

import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiRemover;

@Parameters(commandDescription = "Удаление индексов и ограничений, перечисленных в PCK-файле")
public class DeleteCommand extends ParameterList.DeleteParameters implements Command {
	private static final Logger logger = Command.logger(DeleteCommand.class);

	@Override
	public void run() {
		Command.addLogFile(fileLog);
		DbiRemover remover = new DbiRemover();
		remover.setConnectionDate(url, user, pwd, schema);
		// Archive checking is turned on only when an archive path was given.
		remover.initFileWorker(pathJarFile, pathJarFile != null);
		remover.setPckFilePath(pathPckFile);
		remover.setFolder(folder);
		remover.setBackupFolder(backupPath);
		remover.setApplyMode(apply);
		Command.printErrors(logger, remover.run());
	}
}
