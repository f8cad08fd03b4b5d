package ru.fentetec.platform.dbi.deployment.without.ide;

import java.util.List;

import org.apache.ddlutils.DBIElementException;

/**
 * A deployer run from the command line: connection, archive, pck, then run.
 */
public interface IDeployer {

	void setConnectionDate(String url, String user, String pwd, String owner);

	void initFileWorker(String pathJarFile, boolean check);

	void setPckFilePath(String pckPath);

	void setGenDateTimeJava(boolean isGenDateTimeJava);

	List<DBIElementException> run();
}
