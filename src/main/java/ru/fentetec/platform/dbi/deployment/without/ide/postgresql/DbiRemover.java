/*
 * Removal run that rebuilds the indexes and check constraints named in pck data and, when an
 * archive path is present, also adds system-index updates. startRun repeats the pck-source checks
 * of the deploy path, with its own message for an empty file. Without an archive path it connects,
 * loads the current model and goes straight to alterModel; otherwise it runs the base flow.
 * backupGroups and applyGroups choose which script groups are backed up and which are generated.
 * fileWorker must be the RemoverFileWorker set by initFileWorker, because both startRun and
 * fillChanges cast to it.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Messages;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.UpdateIndexChange;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.pck.ElementPck;
import org.apache.ddlutils.pck.ParsePckFile;
import org.apache.ddlutils.pck.PckFilter;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.RemoverFileWorker;

public class DbiRemover extends AbstractBaseDbiDeployer {
    private String pckPath;
    private boolean pckFromString;

    private final List<ScriptsDeployer.ScriptsGroups> backupGroups = Arrays.asList(
            ScriptsDeployer.ScriptsGroups.CREATE_CONSTRAINTS,
            ScriptsDeployer.ScriptsGroups.CREATE_INDEXES
    );

    private final List<ScriptsDeployer.ScriptsGroups> applyGroups = Arrays.asList(
            ScriptsDeployer.ScriptsGroups.DROP_INDEXES,
            ScriptsDeployer.ScriptsGroups.DROP_CONSTRAINTS,
            ScriptsDeployer.ScriptsGroups.DROP_TRIGGERS_LOG,
            ScriptsDeployer.ScriptsGroups.CREATE_TRIGGERS_LOG,
            ScriptsDeployer.ScriptsGroups.TRIGGERS_DEL
    );

    @Override
    protected List<String> getChangesClasses() {
        return Arrays.asList("UpdateIndexChange");
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return new ArrayList<>();
    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel,
                                    List<DBIElementException> errors) {
        // при удалении ничего не выполняется
    }

    /**
     * Same rule as in the deployer: after this call a pck file path is ignored, and repeated calls
     * merge their entries into infoFromPck.
     */
    public void setInfoFromPckFromListString(List<String> infoFromPck) {
        this.pckFromString = true;
        this.infoFromPck.putAll(ParsePckFile.parsePck(infoFromPck));
    }

    @Override
    public void setPckFilePath(String pckPath) {
        this.pckPath = pckPath;
    }

    @Override
    protected void startRun() {
        if (!pckFromString && !Strings.isNullOrEmpty(pckPath)) {
            readPckFileBase(pckPath);
            if (infoFromPck.isEmpty()) {
                deploymentLogger.info(Messages.getString("EmptyPckFileDelete"));
                return;
            }
        }
        if (pckFromString && infoFromPck.isEmpty()) {
            deploymentLogger.info(Messages.getString("EmptyPckFileDelete"));
            return;
        }
        String pathJarFile = ((RemoverFileWorker) fileWorker).getPathJarFile();
        // This branch prepares no desired model here. fillChanges works without one, because it
        // diffs against desiredModel only when a jar path exists.
        if (pathJarFile == null) {
            prepareConnection();
            currentModel = DeployerUtils.prepareDBIModel(destPlatform, owner, new HashSet<>());
            alterModel();
        } else {
            super.startRun();
        }
    }

    @Override
    protected void fillObjects() {
    }

    @Override
    protected void fillChanges() {
        for (Map.Entry<String, PckObject> entry : infoFromPck.entrySet()) {
            // Each pck key is prefixed with "Z#" to form the table name, so key "ABC" looks up
            // table "Z#ABC". An entry with no such table adds no changes.
            Table findTable = currentModel.findTable("Z#" + entry.getKey());
            if (findTable != null) {
                createChangeIndex(entry, findTable);
                createChangeConstraint(entry, findTable);
            }
        }
        String pathJarFile = ((RemoverFileWorker) fileWorker).getPathJarFile();
        if (pathJarFile != null) {
            // Pck mode is off for this diff. The pck restriction is applied by the filters below
            // instead, which keep only the UpdateIndexChange entries that pass checkIndexByPck.
            applyMode.setPckMode(false);
            changes.addAll(PlatformUtils.getChangesForGenerateDdl(destPlatform, currentModel, desiredModel)
                    .stream()
                    .filter(UpdateIndexChange.class::isInstance)
                    .map(UpdateIndexChange.class::cast)
                    .filter(this::checkIndexByPck)
                    .collect(Collectors.toList()));
        }
    }

    private boolean checkIndexByPck(UpdateIndexChange updateIndexChange) {
        // Both must hold: the index is a system index, and the pck data needs system objects for
        // the change's class.
        return TypeIndex.isSysIndex(updateIndexChange.getIndex())
                && PckFilter.isNeedSystemObject(infoFromPck, updateIndexChange.getClassId());
    }

    private void createChangeIndex(Map.Entry<String, PckObject> entry, Table table) {
        for (ElementPck elementPck : entry.getValue().getIndexes()) {
            final Index index = table.findIndex(elementPck.getElementName());
            if (index == null) {
                continue;
            }
            // Each index found gets a remove followed by an add of the same index, so it is
            // dropped and then rebuilt. Names with no match are skipped.
            changes.add(new RemoveIndexChange(table, index));
            changes.add(new AddIndexChange(table, index));
        }
    }

    private void createChangeConstraint(Map.Entry<String, PckObject> entry, Table table) {
        for (ElementPck elementPck : entry.getValue().getConstraints()) {
            CheckConstraint constraint = table.findCheckConstraint(elementPck.getElementName());
            if (constraint == null) {
                continue;
            }
            // The same drop-then-add pairing applies to check constraints found by name.
            changes.add(new RemoveCheckConstraintChange(table, constraint));
            changes.add(new AddCheckConstraintChange(table, constraint));
        }
    }

    @Override
    protected List<ScriptsDeployer.ScriptsGroups> getBackupScriptsGroups() {
        return backupGroups;
    }

    @Override
    protected List<ScriptsDeployer.ScriptsGroups> getGeneratedScriptsGroups() {
        return applyGroups;
    }

    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
        fileWorker = new RemoverFileWorker(pathJarFile, check);
    }

}
