/*
 * Turns the deployer's collected model changes into SQL script files, one file per script group,
 * under a "ddl_scripts" directory, and can then run them on the destination database. run() builds
 * the instance, has the deployer fill its changes, then generates the files and applies them.
 * Generation clears the output directories, fills the scripts map in enum order, writes each
 * non-blank group to disk and records its path, and writes skipped objects to a separate file.
 * Applying writes an alter_model.sql caller that includes the recorded files in the same order; in
 * apply mode it also executes the main files. Groups marked as backup are written to the backup
 * directory and get their own caller, but they are never executed here.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ddlutils.DBITbpException;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.CreateTablePartitionsChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.PostponedAddIndexChange;
import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChangeBase;
import org.apache.ddlutils.alteration.RemoveForeignKeyChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.alteration.SkippedCheckConstraintChange;
import org.apache.ddlutils.alteration.SkippedIndexChange;
import org.apache.ddlutils.alteration.trigger.add.AddLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.remove.RemoveLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.update.UpdateLogTriggerDdlChange;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.logging.log4j.util.Strings;
import org.postgresql.ds.PGSimpleDataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.audit.AuditScriptsGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.mt.MtScriptsGenerator;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action.PostponedActionRunner;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;
import ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql.ViewOrderCalculator;

/**
 * An instance serves one generate/apply pass: the scripts map and the two file lists only grow,
 * and apply() reads what generate() left in them, so generate must run first.
 */
public class ScriptsDeployer {
    /**
     * Root folder name used under both the output directory and the backup directory; every group
     * folder sits one level below it.
     */
    public static final String MAIN_DIR = "ddl_scripts";
    private static final String TABLE_DIR = "tables";
    public static final String VIEW_DIR = "views";
    private static final String INDEX_DIR = "indexes";
    private static final String CONSTRAINT_DIR = "constraints";
    private static final String TRIGGERS_DIR = "triggers";
    private static final String TYPE_DIR = "types";
    private static final String DML_DIR = "dml";
    private static final String MT_DIR = "mt";

    /**
     * Skipped index and check-constraint SQL goes here; it is written in CP1251 and appended to,
     * and it never appears in a caller or gets executed.
     */
    private static final String SKIPPED =  "skipped.pck";
    private static final String POSTPONED_ACTIONS = "postponed_actions";

    private static final String AUD_DIR = "audit";

    private final String directoryName;
    private final String ddlDirectoryName;
    /**
     * Non-null only when the destination is a PGSimpleDataSource; when set, every script file
     * starts with a SET SEARCH_PATH line for this schema.
     */
    private final String currentSchema;
    /**
     * May be null; backup groups are then not written at all, so backupDdlDirectoryName is only
     * used when this is set.
     */
    private final String backupDirectoryName;
    private final String backupDdlDirectoryName;
    private final AbstractBaseDbiDeployer deployer;

    /**
     * Группы скриптов; порядок констант задаёт порядок генерации и выполнения скриптов.
     */
    enum ScriptsGroups {
        // удаляем все с2о или обычные представления
        C20_DROP_VIEW(VIEW_DIR, "drop_views_c2o.sql"),
        // удаляем все внешние ключи
        DROP_CONSTRAINTS_FK(CONSTRAINT_DIR, "drop_constraints_fk.sql", List.of(RemoveForeignKeyChange.class)),
        /**
         * Indexes, check constraints and primary keys are dropped only after foreign keys, because
         * in PostgreSQL a foreign key can depend on the unique index or primary key it references.
         */
        DROP_INDEXES(INDEX_DIR, "drop_indexes.sql", List.of(RemoveIndexChange.class)),
        DROP_CONSTRAINTS(CONSTRAINT_DIR, "drop_constraints.sql", List.of(RemoveCheckConstraintChangeBase.class)),
        DROP_CONSTRAINTS_PK(CONSTRAINT_DIR, "drop_constraints_pk.sql", List.of(RemovePrimaryKeyChange.class)),

        // удаление представлений лишних
        DROP_SQL_VIEWS(VIEW_DIR, "drop_views_target_sql.sql", List.of(RemoveViewDdlChange.class)),
        // удаляем триггеры маппинга
        DROP_TRIGGER_MAP(TRIGGERS_DIR, "drop_triggers_map.sql"),
        // удаляем триггеры в LOG-таблицы
        DROP_TRIGGERS_LOG(TRIGGERS_DIR, "drop_triggers_log.sql", List.of(RemoveLogTriggerDdlChange.class)),
        /**
         * Groups built with no change types get their content from a dedicated generator in
         * fillContents, not from getSqlByTypes.
         */
        DROP_TRIGGERS_UPD(TRIGGERS_DIR, "drop_triggers_upd.sql"),
        // Создание и изменение таблиц
        ALL_TABLES(TABLE_DIR, "create_tables_tbp.sql", List.of( AddTableChange.class, AddColumnChange.class, ColumnDefinitionChange.class)),
        // Первичные ключи
        CREATE_CONSTRAINTS_PK(CONSTRAINT_DIR, "create_constraints_pk.sql", List.of(AddPrimaryKeyChange.class)),
        // Индексы
        CREATE_INDEXES(INDEX_DIR, "create_indexes.sql", List.of(AddIndexChange.class)),
        // Внешние ключи
        CREATE_CONSTRAINTS_FK(CONSTRAINT_DIR, "create_constraints_fk.sql", List.of(AddForeignKeyChange.class)),
        // Ограничения (без внешних ключей)
        CREATE_CONSTRAINTS(CONSTRAINT_DIR, "create_constraints.sql", List.of(AddCheckConstraintChange.class)),
        // Таблицы АРХИВА
        ARC_TABLES(TABLE_DIR, "create_tables_archive.sql"),
        /**
         * Archive indexes come right after the archive tables so that the tables exist when the
         * index script runs.
         */
        CREATE_INDEXES_ARC(INDEX_DIR, "create_indexes_archive.sql"),
        // типы для вложенных таблиц
        TYPE(TYPE_DIR, "drop_create_type_nested_tables.sql"),
        // Генерация триггеров маппинга
        CREATE_TRIGGER_MAP(TRIGGERS_DIR, "create_triggers_map.sql"),
        // Генерация триггеров записи в LOG-таблицы
        CREATE_TRIGGERS_LOG(TRIGGERS_DIR, "create_triggers_log.sql", List.of(AddLogTriggerDdlChange.class, UpdateLogTriggerDdlChange.class)),
        // Генерация триггеров удаления
        TRIGGERS_DEL(TRIGGERS_DIR, "drop_create_triggers_del.sql"),
        /**
         * Update triggers are recreated after the delete triggers, mirroring DROP_TRIGGERS_UPD in
         * the drop phase.
         */
        CREATE_TRIGGERS_UPD(TRIGGERS_DIR, "create_triggers_upd.sql"),
        // Генерация представлений по с2-слоям
        C20_CREATE_VIEW(VIEW_DIR, "create_views_c2o.sql"),
        // Генерация представлений по целевой модели
        CREATE_SQL_VIEWS(VIEW_DIR, "create_views_target_sql.sql", List.of(AddViewDdlChange.class)),
        // удаление временных таблиц
        DROP_TEMP_TABLE(TABLE_DIR, "drop_temp_table.sql"),

        //Go back to tasks that were postponed
        RUN_POSTPONED_ACTION(POSTPONED_ACTIONS, "run_postponed_action.sql"),

        /**
         * Postponed column and index changes go to the postponed_actions folder, apart from the
         * immediate table and index scripts.
         */
        CREATE_COLUMN_POSTPONED(POSTPONED_ACTIONS, "create_column_postponed.sql", List.of(PostponedColumnChange.class)),

        CREATE_INDEX_POSTPONED(POSTPONED_ACTIONS, "create_index_postponed.sql", List.of(PostponedAddIndexChange.class)),

        /**
         * Partitions are created late in the order, after every table script earlier in the enum.
         */
        CREATE_TABLE_PARTITION(TABLE_DIR, "create_table_partition.sql", List.of(CreateTablePartitionsChange.class)),

        /**
         * The DML groups fill data in columns that the table scripts earlier in the enum may have
         * just added.
         */
        FILL_MAP_COLUMNS(DML_DIR, "fill_map_columns.sql"),
        FILL_MAP_COLUMNS_POSTPONED(POSTPONED_ACTIONS, "fill_map_columns_postponed.sql"),
        FILL_CLASS_ID_COLUMNS(DML_DIR, "fill_class_id_columns.sql"),

        /**
         * The audit partition and mt groups come last; their SQL comes from AuditScriptsGenerator
         * and MtScriptsGenerator rather than from model changes.
         */
        CREATE_AUDIT_PARTITIONS(AUD_DIR, "create_audit_partitions.sql"),
        MT_CREATE_TABLE_REPLICATION(MT_DIR, "create_mt_table_replication.sql"),
        MT_CREATE_FUNCTION_LOG(MT_DIR, "create_mt_function_log.sql"),
        MT_CREATE_TRIGGER(MT_DIR, "create_mt_trigger.sql"),
        MT_UNINSTALL(MT_DIR, "mt_objects_uninstall.sql");

        /**
         * Groups that isApplyDB reports as not applicable when the connection type is Oracle.
         */
        private static final List<ScriptsGroups> NOT_APPLY_DB_ORACLE_GROUPS = Arrays.asList(
                C20_DROP_VIEW, C20_CREATE_VIEW, DROP_TRIGGERS_LOG, CREATE_TRIGGERS_LOG, DROP_TRIGGER_MAP,
                CREATE_TRIGGER_MAP, DROP_TEMP_TABLE, ARC_TABLES, TYPE, CREATE_AUDIT_PARTITIONS);

        private final String folderName;
        private final String fileName;
        /**
         * Change classes whose SQL forms the group's script in the default branch of fillContents;
         * the list order is the order of the SQL inside the file.
         */
        private final List<Class<? extends ModelChange>> changeTypes;

        /**
         * Gives the group an empty change-type list, so if it had no case in fillContents,
         * getSqlByTypes would return "" and no file would be written.
         */
        ScriptsGroups(String folderName, String fileName) {
            this(folderName, fileName, List.of());
        }

        ScriptsGroups(String folderName, String fileName, List<Class<? extends ModelChange>> changeTypes) {
            this.folderName = folderName;
            // Replaces a null file name with "" so that path concatenation never embeds the text
            // "null".
            this.fileName = fileName == null ? "" : fileName;
            this.changeTypes = changeTypes;
        }

        /**
         * True for any non-Oracle connection; on Oracle it is true only for groups missing from
         * the exclusion list. For example, C20_DROP_VIEW on Oracle gives false, while ALL_TABLES
         * on Oracle gives true.
         */
        boolean isApplyDB(AbstractBaseDbiDeployer deployer) {
            return !ConnectType.isOracle(deployer.getConType())
                    || ConnectType.isOracle(deployer.getConType())
                    && !NOT_APPLY_DB_ORACLE_GROUPS.contains(this);
        }

        boolean isBackup(AbstractBaseDbiDeployer deployer) {
            return deployer.getBackupScriptsGroups().contains(this);
        }

        /**
         * A backup group is always generated, even if the deployer's generated-groups list leaves
         * it out.
         */
        boolean needGenerateScript(AbstractBaseDbiDeployer deployer) {
            return deployer.getGeneratedScriptsGroups().contains(this)
            || isBackup(deployer);
        }
    }

    /**
     * Filled only for groups that pass needGenerateScript. Because it is a LinkedHashMap filled in
     * enum order, a group with no entry reads back as null and is skipped when files are saved.
     */
    Map<ScriptsGroups, List<String>> scripts = new LinkedHashMap<>();
    /**
     * Copy of the current model with added tables and columns applied; it is null unless
     * checkByDbModelAfterDeploy is set, and it is passed to both c2o view generator calls.
     */
    private final Database dbModelWithNewTablesAndColumns;
    /**
     * Paths of written main-directory files in enum order; they drive both the caller file and
     * execution.
     */
    private List<String> appliedFiles = new LinkedList<>();
    /**
     * Paths of written backup files; they are only listed in the backup caller and are never
     * executed.
     */
    private List<String> backupFiles = new LinkedList<>();

    /**
     * The constructor runs before fillChanges, and fillChanges must finish before generate,
     * because fillContents, getSqlByTypes and applyChangesInDbModel all read deployer.changes.
     */
    public static void run(AbstractBaseDbiDeployer deployer) {
        ScriptsDeployer instance = new ScriptsDeployer(deployer);
        deployer.fillChanges();
        instance.generate();
        instance.apply();
    }

    ScriptsDeployer(AbstractBaseDbiDeployer deployer) {
        this.deployer = deployer;
        // The deployer field is set before this line because createTempDirectoryName logs through
        // it. With no folder configured, a new temp directory is created for each instance.
        this.directoryName = deployer.folder == null ? createTempDirectoryName() : deployer.folder;
        this.ddlDirectoryName = directoryName + File.separator + MAIN_DIR;
        if(deployer.destDataSource instanceof PGSimpleDataSource){
            currentSchema = ((PGSimpleDataSource)deployer.destDataSource).getCurrentSchema();
        }
        else{
            currentSchema = null;
        }
        this.backupDirectoryName = deployer.backupFolder;
        this.backupDdlDirectoryName = backupDirectoryName  + File.separator + MAIN_DIR;
        // The model copy is taken here, before generation applies any change to it.
        dbModelWithNewTablesAndColumns = deployer.checkByDbModelAfterDeploy
                ? createDbModelWithNewTableAndColumn()
                : null;
    }

    /**
     * Works on a CloneHelper clone so the add-table and add-column changes applied later leave
     * currentModel untouched; getSqlByTypes still builds its SQL from currentModel.
     */
    Database createDbModelWithNewTableAndColumn() {
        deployer.deploymentLogger.debug(String.format(Messages.getString("CreateDbModelAfterDeploy"), deployer.conType.toString()));
        return new CloneHelper().clone(deployer.currentModel);
    }

    /**
     * Clearing comes first so files from an earlier run are gone; this matters for skipped.pck,
     * which is appended to whenever it already exists.
     */
    private void generate() {
        clearDirectory(ddlDirectoryName);
        if (backupDirectoryName != null) {
            clearDirectory(backupDdlDirectoryName);
        }
        fillContents();
        saveFilesInDir();
        writeSkipedObjects();
    }

    /**
     * Deletes every file and then each directory after its contents, the given root included. A
     * missing path is a no-op, and any IO failure is rethrown as DbiRuntimeException.
     */
    public static void clearDirectory(String ddlDirectoryName) {
        Path directory = Paths.get(ddlDirectoryName);
        if (!directory.toFile().exists()) {
            return;
        }
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * The caller file is written in both modes; SQL is executed only when applyMode reports apply.
     */
    private void apply() {
        if (deployer.applyMode.isApply()) {
            saveCaller();
            executeInDB();
        } else {
            saveCaller();
        }
    }

    /**
     * Reads every file before opening a connection, so an unreadable file stops the run before any
     * SQL is sent. Files then run in write order on a single connection. Batch errors are added to
     * deployer.errors instead of stopping the run; only connection failures throw.
     */
    private void executeInDB() {
        Map<String, String> fileContenets = new LinkedHashMap<>();
        appliedFiles.forEach(fileName -> {
            try {
                fileContenets.put(fileName, Files.readString(Paths.get(fileName)));
            } catch (IOException e) {
                throw new DbiRuntimeException(e);
            }
        });
        deployer.deploymentLogger.debug(String.format(Messages.getString("AlterModelSqlInfo"), deployer.conType.toString()));
        deployer.deploymentLogger.debug(appliedFiles.toString());
        try (Connection connection =  deployer.destDataSource.getConnection()) {
            fileContenets.forEach((fileName, fileContent) -> {
                File f = new File(fileName);
                if(f.exists()) {
                    deployer.errors.addAll(PlatformUtils.evaluateBatch(connection, deployer.destPlatform, fileContent));
                }
            });
        } catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * The main and backup directories each get their own alter_model.sql, and only when at least
     * one file was written there.
     */
    private void saveCaller() {
        if (!appliedFiles.isEmpty()) {
            String filePathString = ddlDirectoryName + File.separator;
            generateCaller(filePathString, appliedFiles);
        }
        if (!backupFiles.isEmpty()) {
            String filePathString = backupDdlDirectoryName  + File.separator;
            generateCaller(filePathString, backupFiles);
        }
    }

    /**
     * Builds psql include lines relative to the caller's directory and overwrites any existing
     * caller. For example, with prefix "/tmp/d/ddl_scripts/" the path
     * "/tmp/d/ddl_scripts/tables/create_tables_tbp.sql" becomes "\ir
     * ./tables/create_tables_tbp.sql". Separators are switched to "/" so paths produced on Windows
     * also work.
     */
    private void generateCaller(String filePathString, List<String> files) {
        try (PrintWriter writer = new PrintWriter(filePathString + "alter_model.sql", "UTF-8")) {
            files.forEach(fileName -> {
                String relativeFilePath = String.format("\\ir %s",
                        fileName.replace(filePathString, "./").replace(File.separator, "/"));
                writer.println(relativeFilePath);
            });
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Creates the parent and then the child, each with a non-recursive createDirectory, so the
     * parent's own parent must already exist. Passing the same path twice creates just that one
     * directory.
     */
    public static void createDirectories(String ddlDirectoryPath, String ddlDirectoryName) {
        try {
            File parentDirectoryPath = Paths.get(ddlDirectoryName).toFile();
            if (!parentDirectoryPath.exists() || !parentDirectoryPath.isDirectory()) {
                Files.createDirectory(Paths.get(ddlDirectoryName));
            }
            File directoryPath = Paths.get(ddlDirectoryPath).toFile();
            if (!directoryPath.exists() || !directoryPath.isDirectory()) {
                Files.createDirectory(Paths.get(ddlDirectoryPath));
            }
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Walks the groups in enum order so that the recorded paths, and therefore the caller lines
     * and execution, follow the group order.
     */
    void saveFilesInDir() {
        for (ScriptsGroups scriptsGroup : ScriptsGroups.values()) {
            String directoryPath = getDirectoryName(scriptsGroup) + File.separator + scriptsGroup.folderName;
            List<String> fileContent = getFileContent(scriptsGroup);
            // Backup groups are dropped when no backup directory is configured, rather than being
            // written to the main directory.
            if (scriptsGroup.isBackup(deployer) && backupDirectoryName == null) {
                continue;
            }
            // A null entry means the group was not generated; an empty list means its generator
            // produced nothing.
            if(fileContent == null || fileContent.isEmpty()){
                continue;
            }
            String filePath = directoryPath + File.separator + scriptsGroup.fileName;
            // Blank-only content, such as the single "" that getSqlByTypes returns when there are
            // no matching changes, is logged as empty and no file is created.
            boolean hasDdl = fileContent.stream().filter(str -> !str.trim().isEmpty()).count() > 0;
            if (hasDdl) {
                createDirectories(directoryPath, getDirectoryName(scriptsGroup));
                // The file is written before its path is recorded, so every recorded path points
                // to an existing file.
                saveFile(filePath, fileContent);
                addAppliedFile(scriptsGroup, filePath);
                deployer.deploymentLogger.info(filePath);
            } else {
                deployer.deploymentLogger.info(filePath + " is empty");
            }
        }
    }

    private String getDirectoryName(ScriptsGroups scriptsGroup) {
        if (scriptsGroup.isBackup(deployer)) {
            return backupDdlDirectoryName;
        }
        else {
            return ddlDirectoryName;
        }
    }

    private List<String> getFileContent(ScriptsGroups scriptsGroup) {
        return scripts.get(scriptsGroup);
    }

    private void addAppliedFile(ScriptsGroups scriptsGroup, String filePath) {
        if (scriptsGroup.isBackup(deployer)) {
            backupFiles.add(filePath);
        } else {
            appliedFiles.add(filePath);
        }
    }

    /**
     * Each call passes one string holding all SQL of one skipped type, and writeSkipedInfo ignores
     * it when it is blank.
     */
    private void writeSkipedObjects() {
        writeSkipedInfo(List.of(getSqlByTypes(List.of(SkippedIndexChange.class))));
        writeSkipedInfo(List.of(getSqlByTypes(List.of(SkippedCheckConstraintChange.class))));
    }

    /**
     * File layout: an optional SET SEARCH_PATH line, then each script followed by a blank line,
     * then a closing commit. For example, schema "s" with one script gives "SET SEARCH_PATH TO
     * s;", a blank line, the script, a blank line, "commit;".
     */
    private void  saveFile(String fileName, List<String> content) {
        try (PrintWriter writer = new PrintWriter(fileName, "UTF-8")) {
            if(currentSchema != null) {
                writer.println("SET SEARCH_PATH TO " + currentSchema + ";");
                writer.println();
            }
            for (String script : content) {
                writer.println(script);
                writer.println();
            }
            writer.println("commit;");
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * The view calculator is built from the change list before the model copy is updated. The copy
     * must be updated before the loop because both c2o view cases read it.
     */
    private void fillContents() {
        ViewOrderCalculator viewOrder = new ViewOrderCalculator(deployer.changes);

        this.applyChangesInDbModel();

        for (ScriptsGroups scriptsGroup : ScriptsGroups.values()) {
            if (!scriptsGroup.needGenerateScript(deployer)) {
                continue;
            }
            // Groups with their own generator are handled by explicit cases; every other group
            // gets its SQL from its change types in the default branch.
            switch (scriptsGroup) {
                case C20_DROP_VIEW:
                    addScript(
                            scriptsGroup,
                            deployer.c2oDeplyer.getViewDdlScripts(false, dbModelWithNewTablesAndColumns, deployer.destDataSource));
                    break;
                case ARC_TABLES:
                    addScript(scriptsGroup, deployer.arcDeployer.getTableDdlScripts(deployer.tables, deployer.errors));
                    break;
                case CREATE_INDEXES_ARC:
                    addScript(scriptsGroup, deployer.arcDeployer.getIndexTableDdlScripts(deployer.tables, deployer.errors));
                    break;
                case DROP_TRIGGERS_UPD:
                    addScript(scriptsGroup, deployer.arcDeployer.getTriggerDropDdlScripts());
                    break;
                case CREATE_TRIGGERS_UPD:
                    addScript(scriptsGroup, deployer.arcDeployer.getTriggerCreateDdlScripts());
                    break;
                case TYPE:
                    addScript(scriptsGroup, deployer.nstdDeployer.getNestedTableDdlScripts(deployer.destPlatform,
                            deployer.errors, deployer.isGenDateTimeJava(), deployer.isIdentifiersWithoutPrecision()));
                    break;
                case C20_CREATE_VIEW:
                    addScript(
                            scriptsGroup,
                            deployer.c2oDeplyer.getViewDdlScripts(true, dbModelWithNewTablesAndColumns, deployer.destDataSource));
                    break;
                case TRIGGERS_DEL:
                    addScript(scriptsGroup,
                            deployer.delTriggerDeployer.getTriggerDdlScripts());
                    break;
                case DROP_TRIGGER_MAP:
                    addScript(scriptsGroup, deployer.mapGenerator.getTriggerDropDdlScripts());
                    break;
                case CREATE_TRIGGER_MAP:
                    addScript(scriptsGroup, deployer.mapGenerator.getTriggerCreateDdlScripts());
                    break;
                case DROP_TEMP_TABLE:
                    addScript(scriptsGroup, getDropTempTableDdls());
                    break;
                case DROP_SQL_VIEWS:
                    // View drops and creates come from the calculator in its computed order rather
                    // than in the order of the change list.
                    addScript(scriptsGroup, viewOrder.getSortedRemoveViewDDL());
                    break;
                case CREATE_SQL_VIEWS:
                    addScript(scriptsGroup, viewOrder.getSortedAddViewDDL());
                    break;
                // Both map-column generators receive the qualifiers of newly added columns so that
                // they can tell which columns are new.
                case FILL_MAP_COLUMNS:
                    addScript(scriptsGroup, deployer.mapGenerator.
                            getFillMapColumnScripts(deployer.applyMode, getNewColumnsQuals()));
                    break;
                case FILL_MAP_COLUMNS_POSTPONED:
                    addScript(scriptsGroup, deployer.mapGenerator.
                            getPostponedDeployFillMapColumnScripts(deployer.applyMode, getNewColumnsQuals()));
                    break;
                case FILL_CLASS_ID_COLUMNS:
                    addScript(scriptsGroup, getFillClassIdCollumnsScript());
                    break;
                case RUN_POSTPONED_ACTION:
                    addScript(scriptsGroup, PostponedActionRunner.getSqlScript(deployer.changes));
                    break;
                case CREATE_AUDIT_PARTITIONS:
                    addScript(scriptsGroup, AuditScriptsGenerator.detDdlcreatePartsAud(deployer.destDataSource));
                    break;
                case MT_CREATE_TABLE_REPLICATION:
                    // Generators that return a single script are wrapped in one-element lists to
                    // match the map's value type.
                    addScript(scriptsGroup, List.of(MtScriptsGenerator.getCreateTableReplication()));
                    break;
                case MT_CREATE_FUNCTION_LOG:
                    addScript(scriptsGroup, List.of(MtScriptsGenerator.getCreateFunctionLogMt()));
                    break;
                case MT_CREATE_TRIGGER:
                    addScript(scriptsGroup, MtScriptsGenerator
                            .getScriptCreateTriggers(deployer.destDataSource, deployer.mappingsOneLevel));
                    break;
                case MT_UNINSTALL:
                    addScript(scriptsGroup, MtScriptsGenerator.getScriptUninstall(deployer.destDataSource));
                    break;
                default:
                    // Concatenates all matching SQL into one string, stored as a one-element list.
                    addScript(scriptsGroup, List.of(getSqlByTypes(scriptsGroup.changeTypes)));
                    break;
            }
        }
    }

    /**
     * Only table and column additions are applied to the copy; nothing happens when the copy was
     * not requested.
     */
    private void applyChangesInDbModel(){
        if(dbModelWithNewTablesAndColumns != null) {
            deployer.changes.forEach(change -> {
                if(change instanceof AddTableChange || change instanceof AddColumnChange) {
                    change.apply(dbModelWithNewTablesAndColumns, false);
                }
            });
        }
    }

    /**
     * Overwrites any earlier entry, though each group reaches here at most once per run.
     */
    private void addScript(ScriptsGroups scriptsGroup, List<String> content) {
        this.scripts.put(scriptsGroup, content);
    }

    /**
     * Builds "classId:name" keys, so a column with class id 42 named AMOUNT gives "42:AMOUNT"; the
     * set collapses duplicates.
     */
    private HashSet<String> getNewColumnsQuals() {
        return getAddColumnChange()
                .map(AddColumnChange::getColumn)
                .map(column -> String.format("%s:%s", column.getClassId(), column.getName()))
                .collect(Collectors.toCollection(HashSet::new));
    }

    private Stream<AddColumnChange> getAddColumnChange() {
        return deployer.changes.stream().filter(AddColumnChange.class::isInstance)
                .map(AddColumnChange.class::cast);
    }

    /**
     * @param changeTypes список типов Change, например AddTableChange, AddColumnChange, ColumnDefinitionChange
     * @return ddl по данным типам
     */
    private String getSqlByTypes(List<Class<? extends ModelChange>> changeTypes) {
        // Change types are processed in list order, so for ALL_TABLES all AddTableChange SQL comes
        // before AddColumnChange SQL, followed by ColumnDefinitionChange SQL.
        StringBuilder result = new StringBuilder();

        for (Class<? extends ModelChange> type : changeTypes) {
            List<ModelChange> changes;
            // Sorts only when the change class itself implements Comparable, because sorted() on
            // elements that are not Comparable throws ClassCastException.
            if(Comparable.class.isAssignableFrom(type)){
                changes =  deployer.changes.stream().filter(type::isInstance)
                        .map(type::cast)
                        .sorted()
                        .collect(Collectors.toList());
            }
            else{
                changes =  deployer.changes.stream().filter(type::isInstance)
                        .map(type::cast)
                        .collect(Collectors.toList());
            }
            // SQL is generated against the unmodified currentModel, not the copy that has the new
            // tables and columns.
            String sql = PlatformUtils.getSqlForChanges(
                    deployer.destPlatform,
                    deployer.currentModel,
                    changes);
            // Types with no matching changes add nothing, so the result can be "".
            if (Strings.isNotEmpty(sql)) {
                result.append(sql);
            }
        }

        return result.toString();
    }

    /**
     * For each temp-table mapping whose table exists in the model, the table is dropped only if it
     * holds no rows. A table with rows is reported as an error, and so is an SQL failure; in
     * either case no drop is emitted and the run continues. Each table uses its own connection.
     */
    private List<String> getDropTempTableDdls() {
        List<String> dropDdls = new LinkedList<>();
        //language=SQL format=false
        String sqlExistsData = "SELECT EXISTS (SELECT 1 FROM %s)";

        deployer.tempTableMappings.forEach((k, v) -> {
            String tableName = v.getTable();
            // Strips one leading and one trailing double quote for the model lookup, so
            // "\"TMP_A\"" is looked up as TMP_A while the quoted name is kept for the SQL.
            if(deployer.currentModel.findTable(tableName.replaceAll("(^\")|(\"$)", ""), true) == null){
                return;
            }
            try (Connection connection = deployer.destDataSource.getConnection();
                 PreparedStatement stExistsData = connection.prepareStatement(String.format(sqlExistsData, tableName))) {
                ResultSet rs = stExistsData.executeQuery();
                // EXISTS returns a single boolean row; true means the table has data.
                if (rs != null && rs.next()  && rs.getBoolean(1)) {
                    deployer.errors.add(new DBITbpException("Temporary table " + v.getTable() + " has a permanent type and is not empty", tableName, false));
                } else {
                    dropDdls.add("drop table " + tableName + ";");
                }
            } catch (SQLException e) {
                deployer.errors.add(new DBITbpException(e.getMessage(), v.getTable(), false));
            }
        });
        return dropDdls;
    }

    /**
     * Makes sure the ddl directory exists, then appends to the file if it is already there or
     * creates it otherwise, both in CP1251. This is why the two skipped writes in one run end up
     * in the same file.
     */
    private void createOrAddPckFile(String fileName, List<String> content) {
        createDirectories(ddlDirectoryName, ddlDirectoryName);
        File pckFile = Paths.get(fileName).toFile();
        try (PrintWriter writer = pckFile.exists() && pckFile.isFile()
                ? new PrintWriter(new FileWriter(fileName, Charset.forName("CP1251"), true))
                : new PrintWriter(fileName, Charset.forName("CP1251"))) {
            for (String script : content) {
                writer.println(script);
            }
        } catch (IOException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Blank-only content writes nothing and does not create the file.
     */
    private void writeSkipedInfo(List<String> content) {
        boolean hasDdl = content.stream().filter(str -> !str.trim().isEmpty()).count() > 0;
        if (hasDdl) {
            createOrAddPckFile(ddlDirectoryName + File.separator + SKIPPED, content);
        }
    }

    /**
     * Creates a new "DBIDeploy_"-prefixed directory under java.io.tmpdir and logs its path; a
     * missing property or an IO failure becomes DbiRuntimeException.
     */
    private String createTempDirectoryName() {
        try{
            String tempDirectory = System.getProperty("java.io.tmpdir");
            if (tempDirectory == null) {
                throw new DbiRuntimeException("There is no system property with key \"java.io.tmpdir\"");
            }
            Path tempDirectoryPath = Paths.get(tempDirectory);
            tempDirectory = Files.createTempDirectory(tempDirectoryPath, "DBIDeploy_").toString();
            deployer.deploymentLogger.info("Путь до каталога, куда сохранятся ddl-команды: " + tempDirectory);
            return tempDirectory;
        }catch(IOException e){
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * Only added columns named exactly CLASS_ID are handled. Each produces an update that sets the
     * column to the change's class id where it is null; for example, table ACC with class id A1
     * gives update "ACC" set CLASS_ID = 'A1' where CLASS_ID is null;
     */
    private List<String> getFillClassIdCollumnsScript() {
        return getAddColumnChange()
                .filter(change -> "CLASS_ID".equals(change.getColumn().getName()))
                .map(ch -> {
                    String columnName = ch.getColumn().getName();
                    return String.format("update \"%s\" set %s = '%s' where %s is null; ", ch.getTable().getName(), columnName, ch.getClassId(),
                            columnName);
                })
                .collect(Collectors.toList());
    }

}
