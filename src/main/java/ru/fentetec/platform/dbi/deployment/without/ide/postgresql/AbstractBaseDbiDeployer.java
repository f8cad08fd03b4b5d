/*
 * Runs one deployment: it reads mapping classes through a file worker, builds a desired table
 * model from them, loads the current model for the same tables from the database, and applies the
 * difference through ScriptsDeployer, or only generates it in temp-table-only mode. run calls
 * startRun and then endRun. startRun resets every per-run collaborator and then fixes the order:
 * settings, connection and platform, mappings, pck corrections, trigger info, the database model,
 * the desired model, and finally the deploy. Failures become entries in the errors list instead of
 * exceptions. The sub-deployers receive mappingsOneLevel and infoFromPck by reference at
 * construction, so these maps are filled and cleared in place.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DBITbpException;
import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.ParsePckFile;
import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.platform.oracle.Oracle10Platform;
import org.apache.ddlutils.platform.postgresql.PostgreSql12Platform;
import org.apache.ddlutils.platform.postgresql.PostgreSql15Platform;
import org.apache.ddlutils.util.ActionMode;
import org.osgi.framework.Version;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.IDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.IdElement;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsDeployer.ScriptsGroups;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.archive.ArchiveTableDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.constraint.ConstraintDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.index.IndexDelpoyer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.nestedtype.NestedTableDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.partprofile.PartProfileDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.del.DelTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.logging.LoggingTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.map.MapColumnTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.DbiConnectionUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;
import ru.fentetec.platform.dbi.deployment.without.ide.view.c2o.ViewC2ODeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql.ViewDeployer;

public abstract class AbstractBaseDbiDeployer implements IDeployer {

	private String connectionUrl;
	protected String user;
	private String pass = "";
	protected String owner = "app";
	protected Map<String, PckObject> infoFromPck = new HashMap<>();

	/**
	 * Evaluated during construction while connectionUrl is still null; setConnectionDate replaces
	 * it with the type derived from the real URL.
	 */
	protected ConnectType conType = ConnectType.getConnectTypeFromUrl(connectionUrl);

	private boolean identifiersWithoutPrecision;
	private boolean skipExistsUserIndexConstraints;
	
	/**
	 * Top-level classes allowed in the current mode, keyed as the file worker returns them; only
	 * these become tables in prepareModelFromProject.
	 */
	private Map<String, HibernateClass> mappings = Maps.newHashMap();
	/**
	 * Every class, including children and folded names, used to resolve column references and to
	 * choose which database tables to load.
	 */
	private Map<String, HibernateClass> resolvedMappings = Maps.newHashMap();
	/**
	 * Flattened class tree keyed by table name, shared with several sub-deployers; a later class
	 * with the same table name replaces an earlier one.
	 */
	protected final Map<String, HibernateClass> mappingsOneLevel = Maps.newHashMap();
	protected final Map<String, Table> tables = Maps.newHashMap();

	/**
	 * run returns this same list object, and startRun clears it, so a caller holding an earlier
	 * result sees it emptied by the next run.
	 */
	protected List<DBIElementException> errors = new ArrayList<>();
	protected Platform destPlatform = null;
	protected DataSource destDataSource = null;

	protected IFileWorker fileWorker = null;
	
	private boolean isGenDateTimeJava = false;
	protected boolean onlyCreateTempTableDDL = false;
	protected boolean checkByDbModelAfterDeploy = false;
	protected final Map<String, HibernateClass> tempTableMappings = Maps.newHashMap();

	public List<ValidateConstraints> validateConstraints = List.of(ValidateConstraints.ALL);

	protected final NestedTableDeployer nstdDeployer = new NestedTableDeployer();
	protected final ViewC2ODeployer c2oDeplyer = new ViewC2ODeployer(mappingsOneLevel);
	protected final ArchiveTableDeployer arcDeployer = new ArchiveTableDeployer(mappingsOneLevel, infoFromPck);
	protected final DelTriggerDeployer delTriggerDeployer = new DelTriggerDeployer(mappingsOneLevel, infoFromPck);
	protected final LoggingTriggerDeployer loggDeployer = new LoggingTriggerDeployer(mappingsOneLevel, infoFromPck);
	protected final MapColumnTriggerDeployer mapGenerator = new MapColumnTriggerDeployer(mappingsOneLevel, infoFromPck);

	protected final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(AbstractBaseDbiDeployer.class);
	protected final IndexDelpoyer indexDelpoyer = new IndexDelpoyer();
	protected final ConstraintDeployer constraintDeployer = new ConstraintDeployer();
	protected final ViewDeployer viewDeployer  = new ViewDeployer();
	protected final PartProfileDeployer partProfileDeployer  = new PartProfileDeployer(infoFromPck);

	Database currentModel;
	Database desiredModel;
	
	/**
	 * The same instance is handed to the platform info in prepareConnection, so later setApplyMode
	 * and setPostponed calls also reach the platform.
	 */
	public final ActionMode applyMode = new ActionMode(true);

	String folder;
	String backupFolder;

	protected List<ModelChange> changes  = new ArrayList<>();
	/**
	 * Script groups that getGeneratedScriptsGroups removes from the default set.
	 */
	private final List<ScriptsGroups> notDeployGroups = Arrays.asList(
            ScriptsGroups.CREATE_AUDIT_PARTITIONS,
            ScriptsGroups.MT_CREATE_TABLE_REPLICATION,
            ScriptsGroups.MT_CREATE_FUNCTION_LOG,
            ScriptsGroups.MT_CREATE_TRIGGER,
            ScriptsGroups.MT_UNINSTALL
    );

	public void setApplyMode(boolean isApply2Db) {
		applyMode.setApply(isApply2Db);
	}

	public void setPostponed(boolean isPostponed) {
		applyMode.setPostonedNode(isPostponed);
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setBackupFolder(String backupFolder) {
		this.backupFolder = backupFolder;
	}

	public void setValidateConstraints(List<ValidateConstraints> validateConstraints) {
		// A null or empty list falls back to ALL, so the field is never empty.
		this.validateConstraints = (validateConstraints == null || validateConstraints.isEmpty()) ?  List.of(ValidateConstraints.ALL) : validateConstraints;
	}

	public int getCountError(){
		return errors.size();
	}
	/**
	 * Counts errors that are instances of the given type. An error whose class is exactly
	 * DBITbpException counts only if its own flag or isCount is set; subclasses of it always
	 * count. Example: two plain DBITbpException errors, one flagged, with isCount false, give 1.
	 */
	public <T> int getCountError(Class<T> object, boolean isCount){
		int err = 0;
		for (DBIElementException elem : errors) {
			if( object.isInstance(elem)) {
				if(elem.getClass().equals(DBITbpException.class)) {
					if(((DBITbpException)elem).isCountErrors() || isCount) {
						err ++;
					}
				} else {
					err ++;
				}
			}
		}
		return err;
	}
	/**
	 * Returns the names of matching errors in the order they were recorded, including duplicates.
	 */
	public <T> List<String>  getErrors(Class<T> object){
		List<String> nameList = new ArrayList<>();
		for (DBIElementException elem : errors) {
			if( object.isInstance(elem)) {
                nameList.add(elem.getName());
			}
		}
		return nameList;
	}
	
	public int getCountConstraints() {
		return constraintDeployer.getCountConstraints(infoFromPck, mappingsOneLevel);
	}
	public int getCountIndexes() {
		return indexDelpoyer.getCountIndexes(infoFromPck, mappingsOneLevel);
	}

	public int getCountViewDdl() {
		return viewDeployer.getCountViewDdl(infoFromPck, mappingsOneLevel);
	}
	
	public int getCountNestedTables() {
		return nstdDeployer.getCountNestedTables();
	}
	
	/**
	 * Counts pck entries when any were loaded, otherwise the flattened mapping classes.
	 */
	public int getCountHbm() {
		if (infoFromPck.isEmpty()) {
            return mappingsOneLevel.size();
        }		
		return infoFromPck.size();
	}
		
	@Override
	public void setConnectionDate(String url, String user, String pwd, String owner) {
		this.conType = ConnectType.getConnectTypeFromUrl(url);
		this.connectionUrl = url;
		this.user = user;
		this.pass = pwd;
		// A null or empty owner keeps the previous value, which starts as "app".
		if (!Strings.isNullOrEmpty(owner))
			this.owner = owner;
	}
	@Override
	public List<DBIElementException> run() {
		startRun();
		endRun();
		return errors;
	}
	/**
	 * Clears per-run state first, so a deployer instance can be run more than once without old
	 * errors, changes or sub-deployer data leaking into the new run.
	 */
	protected void startRun() {
		errors.clear();
		changes.clear();
		currentModel = null;
		desiredModel = null;
		constraintDeployer.clear();
		indexDelpoyer.clear();
		viewDeployer.clear();
		delTriggerDeployer.clear();
		tempTableMappings.clear();
		nstdDeployer.clear();
		arcDeployer.clear();
		mapGenerator.init();
		c2oDeplyer.init(owner, !infoFromPck.isEmpty(), this);
		try {
			// The file worker must already be set by initFileWorker; if it is null, the
			// NullPointerException is caught below and recorded as an error.
			fileWorker.init();
			prepareSettings();
			// The connection step comes before prepareMappings because fillHbm reads
			// destPlatform's platform info.
			prepareConnection();
			prepareMappings();
			// Needs mappingsOneLevel, which prepareMappings fills.
			correctInfoFromPck();
			prepareTriggerInfo();
			if(!onlyCreateTempTableDDL) {
				fillObjects();
				checkSchemaExists();
				currentModel = loadModelFromDb();
			} else {
				// Without a connection the current model is empty, so every mapped table is
				// treated as new.
				currentModel = new Database();
			}
			desiredModel = prepareModelFromProject(currentModel);
			if (ConnectType.isOracle(this.getConType())) {
				// Oracle is rejected only after both models are built; the run stops here with a
				// single error, and run still closes the file worker.
				errors.add(new DBIElementException(Messages.getString("DBIDeployOracleError"), ""));
				return;
			}
			if(!onlyCreateTempTableDDL) {
				nstdDeployer.prepareNestedTableToDelete();
				delTriggerDeployer.fillInfoForDelTriggers(conType, tempTableMappings);
			}
			// Must follow prepareModelFromProject because the logging triggers are built against
			// the tables map it fills.
			addTriggerInfo();

			deployModel(currentModel, desiredModel, infoFromPck, errors);
			if(!onlyCreateTempTableDDL) {
				afterDeployModel(currentModel, desiredModel, errors);
			}
		} catch (Exception e) {
			deploymentLogger.debug(e.getMessage());
			errors.add(new DBIElementException(getMessageAlterModelError(e), ""));
		}
	}

	public void endRun() {
		if (fileWorker != null) {
			this.fileWorker.close();
		}
	}
	protected void prepareMappings() {
		mappings.clear();
		fillHbm();
		mappings.values().forEach(this::mappingsToOneLevelDFS);
	}
	
	
	/**
	 * Depth-first walk that puts each class and all of its descendants under their table name.
	 */
	private void mappingsToOneLevelDFS(HibernateClass mapClass) {
		mappingsOneLevel.put(DeployerUtils.getTableName(mapClass.getTable()), mapClass);
		mapClass.getChildClasses().forEach(this::mappingsToOneLevelDFS);

	}
	
	/**
	 * Each sub-deployer loads its own definitions from the file worker; prepareDBITable later
	 * records per-table information into the same deployers.
	 */
	protected void fillObjects() {
		constraintDeployer.fillConstraints(fileWorker);
		indexDelpoyer.fillIndexes(fileWorker);
		nstdDeployer.fillNested(fileWorker);
		viewDeployer.fillViewDdl(fileWorker);
		partProfileDeployer.fillPartProfile(fileWorker);
	}
	/**
	 * Archive and clone-column info are saved only for non-temporary classes, but every class,
	 * temporary or not, is registered by tbp name.
	 */
	private void prepareTriggerInfo() {

		for (HibernateClass hibernateClass : mappingsOneLevel.values()) {
			for (ColumnElement hibernateColumn : hibernateClass.getColumns()) {
				if (!hibernateClass.isTemp()) {
					arcDeployer.saveArchiveInfo(hibernateColumn, hibernateClass);
					mapGenerator.saveCloneColumnInfo(hibernateColumn, hibernateClass);
				}
			}
			mapGenerator.addTbpName(hibernateClass);
		}
	}

	private void addTriggerInfo() {
		for (HibernateClass hibernateClass : mappingsOneLevel.values()) {
			loggDeployer.createLoggingTrigger(hibernateClass, tables);
		}
	}

	/**
	 * resolvedMappings receives every class, but mappings receives only those eligible for this
	 * mode. Child classes are keyed by class name without the package prefix, in upper case; for
	 * example "ru.fentetec.platform.business.orm.Foo" becomes "FOO". Requires destPlatform to be set.
	 */
	protected void fillHbm() {
		resolvedMappings.clear();
		mappingsOneLevel.clear();
		deploymentLogger.step(Messages.getString("FillHbmMappingStart"));
		for (var entry : this.fileWorker.getAllTBPs().entrySet()) {
			HibernateClass hibernateClass = entry.getValue();
			String name = entry.getKey();
			resolvedMappings.put(name, hibernateClass);
			// In temp-table-only mode only temporary classes are kept; otherwise every class is
			// kept.
			if(hibernateClass.isTemp() || !onlyCreateTempTableDDL) {
				mappings.put(name, hibernateClass);
				// Temporary classes are tracked separately only when the platform renders temp
				// tables as DDL; startRun later passes them to the delete-trigger deployer.
				if(destPlatform.getPlatformInfo().isTempTableAsDdl() && hibernateClass.isTemp()) {
					tempTableMappings.put(name, hibernateClass);
				}
			}
			// Child classes always go into resolvedMappings, whatever the mode, so column
			// references to them can still resolve.
			hibernateClass.getChildClasses().forEach(this::fillMappingRecursive);
		}
		// a child class folded into its parent (no table of its own) resolves to the parent
		for (HibernateClass c : List.copyOf(resolvedMappings.values())) {
			// Iterates over a copy because entries are added during the loop; putIfAbsent keeps a
			// real class registered under the same key instead of its parent.
			c.getFoldedNames().forEach(n -> resolvedMappings.putIfAbsent(n.replace("ru.fentetec.platform.business.orm.", "").toUpperCase(), c));
		}
		if (mappings.isEmpty()) {
			// In temp-table-only mode this also fires when no temporary classes exist; startRun
			// turns it into an error entry.
			throw new DbiRuntimeException(Messages.getString("ErrorElementListIsEmpty"));
		}

	}

	private void fillMappingRecursive(HibernateClass hbmClass) {
		resolvedMappings.put(hbmClass.getName().replace("ru.fentetec.platform.business.orm.", "").toUpperCase(), hbmClass);
		hbmClass.getChildClasses().forEach(this::fillMappingRecursive);
	}
	
	/**
	 * In temp-table-only mode no data source is created and the platform is built from the current
	 * destDataSource. It is also left without changes classes or platform settings.
	 */
	protected void prepareConnection() {
		try {
			if(!onlyCreateTempTableDDL) {
				deploymentLogger.step(String.format(Messages.getString("ConnectionPrepareStart"), conType.toString()));
				destDataSource = DbiConnectionUtils.createDataSource(connectionUrl, this.user, this.pass, this.owner);
			}
			destPlatform = prepareDBIPlatform(destDataSource);
			if(!onlyCreateTempTableDDL) {
				destPlatform.setDataSource(destDataSource);
				
				destPlatform.setChangesClasses(this.getChangesClasses());
				destPlatform.setIgnoredChangesClasses(this.getIgnoredChangesClasses());
				
				destPlatform.getSqlBuilder().getPlatformInfo().setSkipExistsUserIndexConstraints(skipExistsUserIndexConstraints);
				destPlatform.getSqlBuilder().getPlatformInfo().setApplyMode(applyMode);
				deploymentLogger.info(Messages.getString("ConnectionPrepareSuccess"));
            }
		} catch (Exception e) {
			throw new DbiRuntimeException(e);
		}
	}

	protected void prepareSettings() {
		// Passes the current flag, set through setGenDateTimeJava, to the manifest and stores the
		// value it returns.
		isGenDateTimeJava = fileWorker.getManifest().isGenDateTimeJava(isGenDateTimeJava);				
	}
	
	protected Platform prepareDBIPlatform(DataSource destDataSource) throws SQLException {
		Platform platform = null;

        if (ConnectType.isOracle(conType)) {
			PlatformFactory.registerPlatform(Oracle10Platform.DATABASENAME, Oracle10Platform.class);
			platform = PlatformUtils.createNewPlatformOracleInstance();
        } else {
			Version versionPG = DbiConnectionUtils.getVersion(destDataSource);
			// Versions up to and including 15.0.0 use the PostgreSQL 12 platform, and anything
			// newer uses the 15 one. For example, 15.0.0 gives the 12 platform and 15.1.0 gives
			// the 15 platform. Each branch registers its class before creating the instance.
			if (versionPG.compareTo(new Version("15.0.0")) <= 0) {
		        PlatformFactory.registerPlatform(PostgreSql12Platform.DATABASENAME, PostgreSql12Platform.class);
				platform = PlatformUtils.createNewPlatformInstance();
			} else {
		        PlatformFactory.registerPlatform(PostgreSql15Platform.DATABASENAME, PostgreSql15Platform.class);
		        platform = PlatformFactory.createNewPlatformInstance(PostgreSql15Platform.DATABASENAME);
			}
        }

		return platform;
	}

	/**
	 * For Oracle only the owner's case is adjusted: "app" becomes "APP", while a mixed-case name
	 * is left as is.
	 */
	protected void checkSchemaExists() {
        //для oracle существование схемы не проверяется
        if (ConnectType.isOracle(this.conType)) {
            //имя схемы в нижнем регистре приводим к верхнему регистру
            if (owner.equals(owner.toLowerCase())) {
				owner = owner.toUpperCase();
			}
            return;
        }

        try {
            try (Connection connection = destDataSource.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement("select count(1) from information_schema.schemata where schema_name=?")) {
	            preparedStatement.setString(1, owner);
	            try (ResultSet resultSet = preparedStatement.executeQuery()) {
	                while (resultSet.next()) {
	                    // A zero count means the schema is missing and the run stops; the
	                    // SQLException wrapper below covers failures of the query itself.
	                    if (resultSet.getInt(1) == 0) {
	                        throw new DbiRuntimeException(
	                                String.format(Messages.getString("SchemaDoesNotExist"), owner));
	                    }
	                }
	            }
            }
        } catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
	}
	protected Database loadModelFromDb() {
		deploymentLogger.step(Messages.getString("DBModelLoadStart"));
        // Only tables named by resolved classes are loaded; folded names point to classes already
        // listed, and the set removes the duplicate table names.
        HashSet<String> modelTables = new HashSet<>();
        resolvedMappings.forEach((k, v) -> {
				modelTables.add(DeployerUtils.getTableName(v.getTable()));
		});

        Database database = DeployerUtils.prepareDBIModel(destPlatform, this.owner, modelTables);
        if (database == null) {
            throw new DbiRuntimeException(Messages.getString("DBModelLoadNotDefined"));
        }
        for (Table t : database.getTables()) {
        	deploymentLogger.info(t.getName());
		}
		deploymentLogger.info(String.format(Messages.getString("DBModelLoadSuccess"), database.getTableCount()));
		return database;
	}

	protected Database prepareModelFromProject(Database currentModel) {
		deploymentLogger.step(Messages.getString("ProjectModelCreateStart"));
		Database database = new Database("desiredModel");
		// Rebuilt from scratch on each call, and only from mappings; child classes are reached
		// through processClass.
		tables.clear();
		mappings.forEach((k, v) -> {
				processClass(v, currentModel, null);
		});
		if (tables.isEmpty()) {
			throw new DbiRuntimeException(Messages.getString("ProjectModelCreateNoTables"));
		}
		database.addTables(tables.values());
		// The sorted copy is used only for alphabetical logging; the model gets the tables from
		// the unsorted map.
		Map<String, Table> sortedMap = new TreeMap<String, Table>(tables);
		for (Table t : sortedMap.values()) {
			deploymentLogger.info(t.getName());
		}

		deploymentLogger.info(String.format(Messages.getString("ProjectModelCreateSuccess"), database.getTableCount()));
		return database;
	}

	/**
	 * When prepareDBITable rejects a class, none of its children are processed either. Each child
	 * gets its parent's classId as its parent identifier.
	 */
	private void processClass(HibernateClass hbmClass, Database currentModel, String parentClassName) {
		prepareDBITable(hbmClass, currentModel, parentClassName).ifPresent(table -> {
			tables.put(DeployerUtils.getTableName(hbmClass.getTable()), table);
			hbmClass.getChildClasses().stream().forEach(cls -> {
				processClass(cls, currentModel, hbmClass.getClassId());
			});
			});

	}

	private Optional<Table> prepareDBITable(HibernateClass hibernateClass, Database currentModel, String parentClassName) {
		String tableName = DeployerUtils.getTableName(hibernateClass.getTable());
		// An existing Table under the upper-cased name is reused, so several classes mapped to it
		// add their columns to one table; otherwise a new Table is made from the class metadata.
		Table table = tables.get(tableName.toUpperCase());
		if (table == null) {
			table = new Table();
			table.setName(tableName);
			table.setSchema(hibernateClass.getSchema());
			table.setTempType(hibernateClass.getTempType());
			table.setClassId(hibernateClass.getClassId());
			table.setParentClassId(parentClassName);
		}

		for (ColumnElement hibernateColumn : hibernateClass.getColumns()) {
			if (hibernateColumn instanceof IdElement) {
				IdElement idElement = (IdElement) hibernateColumn;
				Table currentTable = currentModel.findTable(table.getName());
				if (null != currentTable) {
					Boolean isRowID = currentTable.isRowIdTable();
					// Fails when the existing table's ROWID identification differs from whether
					// the id column is named ROWID, in any case. Example: the database table is
					// ROWID-identified but the id column is "ID", so true differs from false. The
					// error is recorded and the table is left out of the desired model.
					if (!isRowID.equals("ROWID".equalsIgnoreCase(idElement.getColumn()))) {
						errors.add(new DBITbpException(Messages.getString("RecreateTableIdentifiedByRowid"),
								tableName, true));
						return Optional.empty();
					}
				}
			}
			addHbmColumn(hibernateClass, hibernateColumn, table, currentModel);
		}

		// Composite key columns are added after the ordinary ones. Sorting then runs, and only
		// afterwards do the sub-deployers record constraints, indexes, views and partitions
		// against the final column set.
		addCompositeKeyColumns(hibernateClass, table, currentModel);
		sortingTableColumns(currentModel, table);
		constraintDeployer.saveInfoCheckConstraints(hibernateClass, table, validateConstraints);
		indexDelpoyer.saveInfoIndexes(hibernateClass, table, this.destPlatform, errors);
		viewDeployer.saveViewsDdl(hibernateClass, table);
		partProfileDeployer.saveInfoPartitions(hibernateClass, table, errors);
		return Optional.of(table);

	}

	/**
	 * Logs a deploy step or a DDL-save step depending on the apply mode, then delegates.
	 */
	protected void deployModel(Database currentModel, Database desiredModel,
			Map<String, PckObject> infoFromPck, List<DBIElementException> errors) {
		deploymentLogger.step(Messages.getString(this.applyMode.isApply() ? "Deploy" : "DDLSave"));
		alterModel(currentModel, desiredModel, infoFromPck, errors);
	}

	
	protected void alterModel(Database currentModel, Database desiredModel,
			Map<String, PckObject> infoFromPck, List<DBIElementException> errors) {
		
		if (this.destPlatform == null) {
			throw new DbiRuntimeException(Messages.getString("AlterModelDestPlatformNotDefined"));
		}
		
		if(currentModel == null) {
			throw new DbiRuntimeException(Messages.getString("AlterModelCurrentModelNotDefined"));		
		}
		
		if(desiredModel == null) {			
			throw new DbiRuntimeException(Messages.getString("AlterModelDesiredModelNotDefined"));
		}
		

		// Temp-table-only mode uses the platform's no-execute alter path; otherwise
		// ScriptsDeployer takes the whole deployer as its context.
		if(this.onlyCreateTempTableDDL){			
	      	PlatformUtils.alterModelNoExecute(destPlatform, currentModel, desiredModel);
		}else{
			alterModel();
		}
		
	}
	
	protected void alterModel() {		
		ScriptsDeployer.run(this);		
	}
	
	/**
	 * Case-insensitive match on the column name; returns the first match, or null if none matches.
	 */
	protected Column findColumn(ArrayList<Column> columnList, Column column) {
		return columnList.stream().filter(col -> col.getName().equalsIgnoreCase(column.getName())).findFirst().orElse(null);
	}
	
	/**
	 * Existing columns keep their database order and new columns are appended in desired order.
	 * Example: database columns (A, B, C) and desired columns (C, D, A) give (A, C, D), and B is
	 * dropped because it is not desired. A table not yet in the database is left unchanged.
	 */
	protected void sortingTableColumns(Database currentModel, Table table) {
		Table modelTable = currentModel.findTable(table.getName());
		if(modelTable == null) {
            return;
        }
		ArrayList<Column> desireColumnList = Stream.of(table.getColumns()).collect(Collectors.toCollection(ArrayList::new));
		ArrayList<Column> modelColumnList = Stream.of(modelTable.getColumns()).collect(Collectors.toCollection(ArrayList::new));
		ArrayList<Column> resultColumnList = new ArrayList<>();
		for (Column mc : modelColumnList) {
			Column findColumn = findColumn(desireColumnList, mc);
			if(findColumn != null) {
				desireColumnList.remove(findColumn);
				resultColumnList.add(findColumn);
			}
		}
		resultColumnList.addAll(desireColumnList);
		table.removeAllColumns();
		table.addColumns(resultColumnList);
		
	}

	private void addCompositeKeyColumns(HibernateClass hibernateClass, Table table, Database currentModel) {

        if (hibernateClass.getCompositeId() == null) {
            return;
        }

        hibernateClass.getCompositeId().getKeyColumnElements()
                .forEach(keyPropertyColumn -> addHbmColumn(hibernateClass, keyPropertyColumn, table, currentModel));
	}

    private void addHbmColumn(HibernateClass hibernateClass, ColumnElement hibernateColumn, Table table,
            Database currentModel) {
        try {
            // Each column gets a fresh context holding the tables built so far and
            // resolvedMappings, which it uses to resolve references before adding itself to the
            // table.
            hibernateColumn.setInfoForDeploy(
                    new StorageDeployInfoForColumn(hibernateClass, currentModel, this.tables, resolvedMappings,
                            this.c2oDeplyer.getDataViewC2O(), isGenDateTimeJava(), isIdentifiersWithoutPrecision(), validateConstraints));
            hibernateColumn.addColumn(table);
        } catch (RuntimeException e) {
        	deploymentLogger.error(String.format(Messages.getString("ColumnNotAddedToTable"), table.getName(), e.getMessage()));
        }
    }

	@Override
	public void setGenDateTimeJava(boolean isGenDateTimeJava) {
		this.isGenDateTimeJava = isGenDateTimeJava;		
	}
	
	public boolean isGenDateTimeJava() {
		return isGenDateTimeJava;
	}

	public void setIdentifiersWithoutPrecision(boolean identifiersWithoutPrecision) {
		this.identifiersWithoutPrecision = identifiersWithoutPrecision;
	}

	public boolean isIdentifiersWithoutPrecision() {
		return identifiersWithoutPrecision;
	}

	public void setSkipExistsUserIndexConstraints(boolean skipExistsUserIndexConstraints) {
		this.skipExistsUserIndexConstraints = skipExistsUserIndexConstraints;
	}

	public Map<String, PckObject> getInfoFromPck() {
		return infoFromPck;
	}

	/**
	 * A null or empty path is ignored, while a missing file stops with an exception.
	 */
	protected void readPckFileBase(String filePath) {
		if(Strings.isNullOrEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		if(!file.exists()) {
			throw new DbiRuntimeException("Файл " + filePath + " не существует.");
		}

		ParsePckFile pck = new ParsePckFile(file);
		// Entries are merged into the shared map, so several pck files accumulate and a repeated
		// key keeps the last parsed value.
		this.infoFromPck.putAll(pck.parsePck());

	}

	private void correctInfoFromPck() {
		addStateIdToParent();
	}


	/**
	 * For each pck entry that needs a state id, finds its class by table name "Z#" plus the entry
	 * key, climbs to the topmost parent, and marks that root's pck entry, found by classId, as
	 * having workflow state transitions. Example: key "ORDER" looks up "Z#ORDER". An entry is
	 * skipped when the class, the root classId or the root's pck entry is missing.
	 */
	private void addStateIdToParent() {
		for(Map.Entry<String, PckObject> entry : infoFromPck.entrySet()) {
			if(entry.getValue().isNeedStateId()) {
				//берем самого верхнего родителя, чтобы добавить ему stateId
				HibernateClass hc = mappingsOneLevel.get("Z#" + entry.getKey());
				if(null == hc) {
					continue;
				}
				while(null != hc.getParentClass()) {
					hc = hc.getParentClass();
				}
				if(null == hc.getClassId() || !infoFromPck.containsKey(hc.getClassId())) {
					continue;
				}
				infoFromPck.get(hc.getClassId()).setHaveWorkflowStateTrans(true);
			}
		}
	}
	protected ConnectType getConType() {
		return this.conType;
	}
	
	/**
	 * The message key depends on the apply mode, and the text is formatted with the connection
	 * type and the exception message.
	 */
	protected String getMessageAlterModelError(Exception e) {
		return String.format(Messages.getString((this.applyMode.isApply() ? "AlterModelSqlError" : "GetDdlError")), conType.toString(),	e.getMessage());
    }

	/**
	 * Passed to the platform in prepareConnection, but only when a database connection is used.
	 */
	protected abstract List<String> getChangesClasses();
	
	protected abstract List<String> getIgnoredChangesClasses();

	protected abstract void fillChanges();
	
	/**
	 * Must be called before run so that fileWorker is set.
	 */
	public abstract void initFileWorker(String folder, boolean useBackup);
	
	/**
	 * Called only when a database connection is used, after deployModel has run without throwing.
	 */
	protected abstract void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors);
	
	protected List<ScriptsGroups> getBackupScriptsGroups() {
		return new ArrayList<ScriptsGroups>();
	}

	/**
	 * Every group in enum declaration order except those listed in notDeployGroups.
	 */
	protected List<ScriptsGroups> getGeneratedScriptsGroups() {

		List<ScriptsGroups> scriptsGroups = Stream.of(ScriptsGroups.values()).collect(Collectors.toList());

		scriptsGroups.removeAll(notDeployGroups);

		return scriptsGroups;
	}
}
