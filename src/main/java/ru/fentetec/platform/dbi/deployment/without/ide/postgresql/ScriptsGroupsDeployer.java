/*
 * Runs a fixed list of script groups without comparing models. A factory picks the groups: audit
 * partitions, MT install or uninstall, or postponed actions. startRun prepares the connection and,
 * when an archive is loaded, the mappings. fillChanges loads stored postponed_actions rows as
 * changes only when action groups were given. getGeneratedScriptsGroups decides what
 * ScriptsDeployer writes, while the change-class lists stay empty and the model and PCK hooks do
 * nothing.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.model.Database;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsDeployer.ScriptsGroups;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action.PostponedActionRunner;

/**
 * Deployer of the script groups that deploy leaves out (audit partitions, MT objects) and of the
 * stored postponed actions: no models are compared, ScriptsDeployer writes just these groups.
 */
public class ScriptsGroupsDeployer extends AbstractBaseDbiDeployer {

    private final List<ScriptsGroups> groups;
    private final List<String> postponedGroups;

    /**
     * Private, so instances come only from the three factories; postponedGroups is empty except
     * when built by postponedActions.
     */
    private ScriptsGroupsDeployer(List<ScriptsGroups> groups, List<String> postponedGroups) {
        this.groups = groups;
        this.postponedGroups = postponedGroups;
    }

    public static ScriptsGroupsDeployer auditPartitions() {
        return new ScriptsGroupsDeployer(List.of(ScriptsGroups.CREATE_AUDIT_PARTITIONS), List.of());
    }

    /**
     * Install lists the table, function and trigger groups; the triggers execute mt_log(), which
     * the function group creates. Uninstall is a single group.
     */
    public static ScriptsGroupsDeployer mt(boolean install) {
        return new ScriptsGroupsDeployer(install
                ? List.of(ScriptsGroups.MT_CREATE_TABLE_REPLICATION, ScriptsGroups.MT_CREATE_FUNCTION_LOG, ScriptsGroups.MT_CREATE_TRIGGER)
                : List.of(ScriptsGroups.MT_UNINSTALL), List.of());
    }

    /**
     * @param actionGroups the action_group values of postponed_actions to run
     */
    public static ScriptsGroupsDeployer postponedActions(List<String> actionGroups) {
        // An empty actionGroups list makes fillChanges return at once, so no rows are read.
        return new ScriptsGroupsDeployer(List.of(ScriptsGroups.RUN_POSTPONED_ACTION), actionGroups);
    }

    @Override
    protected void startRun() {
        // Both lists are cleared first, so a reused deployer does not carry over the results of an
        // earlier run.
        errors.clear();
        changes.clear();
        try {
            // Without initFileWorker the file worker is null and the archive steps are skipped,
            // but the connection is still prepared.
            if (fileWorker != null) {
                fileWorker.init();
            }
            prepareConnection();
            if (fileWorker != null) {
                prepareMappings();
            }
            alterModel();
        } catch (Exception e) {
            deploymentLogger.debug(e.getMessage());
            errors.add(new DBIElementException(getMessageAlterModelError(e), ""));
        }
    }

    @Override
    protected void fillChanges() {
        // Only the postponedActions factory supplies groups, so for the other factories nothing is
        // loaded.
        if (postponedGroups.isEmpty()) {
            return;
        }
        // FILL_SYSTEM_COLUMNS before CREATE_RESTRICTIONS: a column is filled before it gets NOT NULL
        String sql = "select id, ddl from postponed_actions where action_group = any(?) order by action_group = 'CREATE_RESTRICTIONS', id";
        // In the ORDER BY, false sorts before true, so rows of every other group come first and
        // CREATE_RESTRICTIONS rows last, each part by id. For example, id 5 (CREATE_RESTRICTIONS)
        // and id 7 (FILL_SYSTEM_COLUMNS) run 7 first, then 5.
        try (Connection connection = destDataSource.getConnection();
                PreparedStatement st = connection.prepareStatement(sql)) {
            // All groups are bound as one varchar array for the any(?) test.
            st.setArray(1, connection.createArrayOf("varchar", postponedGroups.toArray()));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    changes.add(new PostponedActionRunner.Action(rs.getLong(1), rs.getString(2)));
                }
            }
        } catch (Exception e) {
            // A failed read is thrown unchecked, unlike startRun, which collects its errors.
            throw new DbiRuntimeException(e);
        }
    }

    @Override
    protected List<ScriptsGroups> getGeneratedScriptsGroups() {
        // The groups fixed by the factory; ScriptsDeployer writes only these.
        return groups;
    }

    @Override
    protected List<String> getChangesClasses() {
        return new ArrayList<>();
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return new ArrayList<>();
    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {
    }

    @Override
    public void setPckFilePath(String pckPath) {
    }

    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
        // A new archive deployer opens the jar, and its file worker is taken over.
        DbiDeployerArchive archive = new DbiDeployerArchive();
        archive.initFileWorker(pathJarFile, check);
        fileWorker = archive.fileWorker;
    }
}
