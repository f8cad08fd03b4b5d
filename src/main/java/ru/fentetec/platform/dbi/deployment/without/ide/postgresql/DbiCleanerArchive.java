package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ddlutils.DBIElementException;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsDeployer.ScriptsGroups;

/**
 * Clean: the removal changes that deploy ignores, in the script groups that hold them, and the
 * stale C2O views (ViewC2ODeployer drops them for a cleaner without a PCK; the views of the
 * archive's classes are made again).
 */
public class DbiCleanerArchive extends AbstractDbiDeployer {

    private final DbiDeployerArchive archive = new DbiDeployerArchive();

    @Override
    protected List<String> getChangesClasses() {
        return super.getIgnoredChangesClasses();
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return new ArrayList<>();
    }

    /**
     * The groups of RemoveIndexChange and RemoveCheckConstraintChange; RemoveColumnChange and
     * RemoveTableChange belong to no group, so they are not written.
     */
    @Override
    protected List<ScriptsGroups> getGeneratedScriptsGroups() {
        return List.of(ScriptsGroups.C20_DROP_VIEW, ScriptsGroups.DROP_INDEXES, ScriptsGroups.DROP_CONSTRAINTS,
                ScriptsGroups.C20_CREATE_VIEW);
    }

    @Override
    protected List<DBIElementException> deployUserGroups() throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
        archive.initFileWorker(pathJarFile, check);
        fileWorker = archive.fileWorker;
    }
}
