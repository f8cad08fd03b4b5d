/*
 * Base for deployers that compare the database's current model with a desired one, with pck data
 * deciding what runs. startRun settles the pck source first: data passed as a list of strings
 * takes priority over a file path, and an empty result logs a message and ends the run before the
 * base run starts. fillChanges then takes either the full model diff when there is no pck data or
 * the pck-restricted diff, setting applyMode to match. After the model is deployed, user-group
 * errors are added to the shared error list, except on Oracle.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import com.google.common.base.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.pck.ParsePckFile;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;

public abstract class AbstractDbiDeployer extends AbstractBaseDbiDeployer {
    private String pckPath;
    private boolean pckFromString;

    @Override
    protected List<String> getChangesClasses() {
        return new ArrayList<>();
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return Arrays.asList(
                "RemoveIndexChange",
                "RemoveColumnChange",
                "RemoveCheckConstraintChange",
                "RemoveTableChange"
        );
    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel,
                                    List<DBIElementException> errors) {

        // на оракле группы пользователей не деплоятся
        if (ConnectType.isOracle(getConType())) {
            return;
        }

        try {
            errors.addAll(deployUserGroups());
        } catch (SQLException e) {
            // An SQLException from the group step becomes one more entry in errors rather than
            // being thrown to the caller.
            errors.add(new DBIElementException("Ошибка деплоя групп пользователей: %s", e));
        }
    }

    /**
     * Создание групп пользователей
     */
    protected abstract List<DBIElementException> deployUserGroups() throws SQLException;

    @Override
    public void setPckFilePath(String pckPath) {
        this.pckPath = pckPath;
    }

    /**
     * Marks the string source as chosen, so startRun never reads the file path after this.
     * Repeated calls merge into infoFromPck, and a later key replaces an earlier one.
     */
    public void setInfoFromPckFromListString(List<String> infoFromPck) {
        this.pckFromString = true;
        this.infoFromPck.putAll(ParsePckFile.parsePck(infoFromPck));
    }

    @Override
    protected void startRun() {
        if (!pckFromString && !Strings.isNullOrEmpty(pckPath)) {
            readPckFileBase(pckPath);
            if (infoFromPck.isEmpty()) {
                deploymentLogger.info(Messages.getString("EmptyPckFile"));
                return;
            }
        }
        if (pckFromString && infoFromPck.isEmpty()) {
            deploymentLogger.info(Messages.getString("EmptyPckFile"));
            return;
        }
        // Only null is tested here, so an empty path, which skipped the read above, still turns
        // the after-deploy model check on.
        checkByDbModelAfterDeploy = pckPath != null || pckFromString;
        callSuperStartRun();
    }

    /**
     * Separate hook around super.startRun, so a subclass can change the run step while keeping the
     * pck checks in startRun.
     */
    protected void callSuperStartRun() {
        super.startRun();
    }

    @Override
    protected void fillChanges() {
        //изменения для всех объектов
        if (infoFromPck.isEmpty()) {
            applyMode.setPckMode(false);
            changes.addAll(PlatformUtils.getChangesForGenerateDdl(destPlatform, currentModel, desiredModel));
        } else {
            applyMode.setPckMode(true);
            changes.addAll(PlatformUtils.getChangesByPckForGenerateDdl(destPlatform, currentModel, desiredModel,
                    infoFromPck));
        }
    }
}
