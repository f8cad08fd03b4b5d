/*
 * Deployer that reads its sources from a jar or war archive and deploys no user groups.
 * getCreateTempTableDdls maps each table name from destPlatform's collected create-DDL changes to
 * that table's create-table SQL. setOnlyCreateTempTableDDL sets the inherited flag of the same
 * name.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.alteration.CreateDDLChange;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.JarArchiveFileWorker;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.WarArchiveFileWorker;

public class DbiDeployerArchive extends AbstractDbiDeployer {

    @Override
    protected List<DBIElementException> deployUserGroups() throws SQLException {
        return Collections.emptyList();
    }

    public Map<String, String> getCreateTempTableDdls() {
        // Collectors.toMap throws IllegalStateException if two changes share a table name.
        return destPlatform.getCreateDDLChangeChanges().stream().collect(
                Collectors.toMap(CreateDDLChange::getTableName, CreateDDLChange::getCreateTableSql));
    }

    public void setOnlyCreateTempTableDDL(boolean onlyCreateTempTableDDL) {
        this.onlyCreateTempTableDDL = onlyCreateTempTableDDL;
    }

    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
        // The suffix test is case-sensitive, so "app.JAR" matches neither branch and throws
        // DbiRuntimeException.
        if (pathJarFile.endsWith(".jar")) {
            fileWorker = new JarArchiveFileWorker(pathJarFile, check);
        } else if (pathJarFile.endsWith(".war")) {
            fileWorker = new WarArchiveFileWorker(pathJarFile, check);
        } else {
            throw new DbiRuntimeException("Неизвестный тип архива." + pathJarFile);
        }
    }
}
