/*
 * Turns one property into DDL objects on a Table: getModelColumnType classifies it, first by the
 * column name against five reserved names, then by a seq_target meta value, then by
 * reference_type. addColumn uses that type to pick a builder for the column, index and foreign
 * key. Every builder except the one for CLASS_ID reads infoForDeploy (identifier precision flag,
 * resolved mappings, current model, owning class, shared view map), so it must be set before
 * addColumn. Reference columns resolve the target class, copy its id type, and get an index and
 * foreign key only when the needAddFK checks pass. Constrained collection columns also push
 * ViewC2OData entries into the shared map keyed by target class id.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import static ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils.getParentClass;
import static ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils.setColumnIdentifierType;
import static ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils.setColumnTypeAndSize;

import com.google.common.base.Strings;

import java.sql.Types;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.UniqueIndex;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils.ModelColumnType;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;
import ru.fentetec.platform.dbi.deployment.without.ide.view.c2o.ViewC2OData;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class PropertyElement extends ColumnElement {

    /**
     * Logs foreign keys that were skipped and properties that have no column name.
     */
    private final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(PropertyElement.class);

    /**
     * Size, scale and precision come from meta text and are null when absent or not numeric.
     */
    public Integer getSize() {
        return getElementValueInt("size");
    }

    public Integer getScale() {
        return getElementValueInt("scale");
    }

    public Integer getPrecision() {
        return getElementValueInt("precision");
    }

    public String getTarget() {
        return getElementValue("seq_target");
    }

    protected String getSeq() {
        return getElementValue("seq");
    }

    /**
     * True for exactly two model types, SN and SU.
     */
    public boolean isNotCreateMtTrigger() {
        return getModelColumnType().equals(ModelColumnType.SN) ||
                getModelColumnType().equals(ModelColumnType.SU);
    }

    @Override
    public ModelColumnType getModelColumnType() {
        // Reserved names win before any meta is checked, so a column "sn" is SN even if it also
        // carries seq_target; a null column name matches none of them.
        final String column = getColumn();
        if ("SN".equalsIgnoreCase(column)) {
            return ModelColumnType.SN;
        } else if ("CLASS_ID".equalsIgnoreCase(column)) {
            return ModelColumnType.CLASS_ID;
        } else if ("STATE_ID".equalsIgnoreCase(column)) {
            return ModelColumnType.STATE_ID;
        } else if ("COLLECTION_ID".equalsIgnoreCase(column)) {
            return ModelColumnType.COLLECTION_ID;
        } else if ("SU".equalsIgnoreCase(column)) {
            return ModelColumnType.SU;
        } else {
            // The attribute name must be exactly "seq_target" with a non-null value; a
            // "SEQ_TARGET" entry does not make a collection here, although getTarget would still
            // read it.
            final boolean isCollection = getMeta().stream().anyMatch(el -> "seq_target".equals(el.getAttribute()) && el.getValue() != null);
            if (isCollection) {
                return ModelColumnType.COLLECTION;
            }
            // An empty reference_type counts as absent and falls through to a simple attribute.
            if (!Strings.isNullOrEmpty(getMetaValue("reference_type"))) {
                return ModelColumnType.REFERENCE;
            }
            return ModelColumnType.SIMPLE_ATTRIBUTE;
        }
    }

    /**
     * Same lookup as getElementValue, but going through getMeta means a null meta list is replaced
     * by an empty one.
     */
    public String getMetaValue(String metaName) {
        MetaElement m = getMeta().stream().filter(meta -> meta.getAttribute().equalsIgnoreCase(metaName)).findFirst().orElse(null);
        if (m != null) {
            return m.getValue();
        }
        return null;
    }

    @Override
    public void addColumn(final Table table) {
        final ModelColumnType columnType = getModelColumnType();
        // The default branch handles SIMPLE_ATTRIBUTE.
        switch (columnType) {
            case CLASS_ID:
                addClassIdColumn(table);
                break;
            case SN:
                addSNColumn(table);
                break;
            case REFERENCE:
                addReferenceColumn(table);
                break;
            case STATE_ID:
                addStateIdColumn(table);
                break;
            case COLLECTION_ID:
                addCollectionIdColumn(table);
                break;
            case COLLECTION:
                addCollectionColumn(table);
                break;
            case SU:
                addSUColumn(table);
                break;
            default:
                addSimpleColumn(table);
                break;
        }
    }

    protected void addClassIdColumn(final Table table) {
        final Column columnDB = super.createDBColumn(table);
        // Uses a fixed String type of size 16 regardless of the property's declared type.
        DeployerUtils.setColumnTypeAndSize(columnDB, "java.lang.String", 16, "false");
        DeployerUtils.addColumn(table, columnDB);
    }

    protected void addSNColumn(final Table table) {
        final Column columnDB = super.createDBColumn(table);
        setColumnIdentifierType(columnDB, getInfoForDeploy().isIdentifiersWithoutPrecision());
        DeployerUtils.addColumn(table, columnDB);
    }

    protected void addReferenceColumn(final Table table) {
        this.addReferenceColumn(table, false);
    }

    /**
     * The pk flag only reaches DeployerUtils.addColumn through createReferenceColumn; the
     * one-argument overload passes false.
     */
    protected void addReferenceColumn(final Table table, boolean pk) { //NOSONAR
        String idColumnName = "id";

        // The normalized name is what the index and foreign key names below are built from.
        String columnName = DeployerUtils.getColumnName(getColumn());

        final String refClass = getRefClass();

        // A reference without reference_class aborts deployment, and the message names the
        // offending table.column.
        if (Strings.isNullOrEmpty(refClass)) {
            throw new DbiRuntimeException(String.format(Messages.getString("ErrorCantFindRefClass"), table.getName() + "." + columnName));
        }
        // ссылка на системные таблицы
        if ("ru.fentetec.platform.business.orm.Metaclass".equalsIgnoreCase(refClass) ||
                "ru.fentetec.platform.business.orm.ClassAttributes".equalsIgnoreCase(refClass) ||
                "ru.fentetec.platform.business.orm.Criteria".equalsIgnoreCase(refClass) ||
                "ru.fentetec.platform.business.orm.CriteriaColumns".equalsIgnoreCase(refClass) ||
                "ru.fentetec.platform.business.orm.Method".equalsIgnoreCase(refClass) ||
                "ru.fentetec.platform.business.orm.MethodControls".equalsIgnoreCase(refClass) ||
                "ru.fentetec.platform.business.orm.States".equalsIgnoreCase(refClass) ||
                "ru.fentetec.platform.business.orm.Users".equalsIgnoreCase(refClass)) {

            Column columnDb = createReferenceColumn(table, pk, columnName);
            setColumnTypeAndSize(columnDb, "java.lang.String", 128, "false");
            return;
        }

        // ищем тип, на который ссылаемся
        final HibernateClass referenceClass =
                getInfoForDeploy().getResolvedMappings().get(refClass.replace("ru.fentetec.platform.business.orm.", "").toUpperCase());

        if (referenceClass == null) {
            throw new DbiRuntimeException(String.format(Messages.getString("ErrorCantResolveRefClass"),
                    refClass, table.getName() + "." + columnName));
        }
        final Column columnDB = createReferenceColumn(table, pk, columnName);
        columnDB.setComponentStructId(getColumnStructName());
        columnDB.setName(columnName);

        // Identifier type is the default; the checks below may switch it to String 128 to match
        // the referenced id.
        setColumnIdentifierType(columnDB, getInfoForDeploy().isIdentifiersWithoutPrecision());

        // The index uses needAddFK alone, while the foreign key also passes the partitioning
        // check, so an index can exist without a foreign key.
        if (needAddFK(referenceClass)) {
            final Index index = new NonUniqueIndex();
            index.setTypeIndex(TypeIndex.SYS);
            final IndexColumn indexColumn = new IndexColumn(columnDB);
            indexColumn.setOrdinalPosition(1);
            // Column names containing "#" are double-quoted in the index column.
            if (indexColumn.getName().contains("#")) {
                indexColumn.setName('"' + indexColumn.getName() + '"');
            }
            // For table "Z#ORDER" and column "CLIENT" the name becomes "Z#IX_Z#ORDER_REF#CLIENT".
            index.setName(String.format("Z#IX_%s_REF#%s", table.getName(), columnName));
            index.addColumn(indexColumn);
            DeployerUtils.addIndex(table, index);
        }

        // Quotes are stripped from the mapped table name before it is searched in the current
        // model.
        String referenceClassTable = referenceClass.getTable().replaceAll("\"", "");
        final Table referenceTable = getInfoForDeploy().getCurrentModel().findTable(referenceClassTable);

        Reference reference = new Reference();
        reference.setLocalColumn(columnDB);
        ForeignKey foreignKey = new ForeignKey();
        foreignKey.setName(String.format("Z#FK_%s_REF#%s", table.getName(), columnName));
        foreignKey.setNotValid(getInfoForDeploy().isConstraintNotValid(ValidateConstraints.FK));

        // When the referenced table is in the model, only a VARCHAR id column switches this column
        // to String 128.
        if (referenceTable != null) {
            reference.setForeignColumnName(idColumnName);
            foreignKey.setForeignTable(referenceTable);
            Column c = referenceTable.findColumn(idColumnName);
            // проверка, чтоб избежать ошибки в runtime - Referencing column <XXX> and referenced column <YYY> in foreign key <FK name> are incompatible
            if (c != null && c.getTypeCode() == Types.VARCHAR) {
                setColumnTypeAndSize(columnDB, "java.lang.String", 128, "false");
            }
        } else {
            // таблицы, на которую ссылаемся, нет в текущей модели
            reference.setForeignColumnName(idColumnName);
            foreignKey.setForeignTableName(referenceClassTable);
            final HibernateClass parent = getParentClass(referenceClass);
            if (!parent.getColumns().isEmpty()) {
                for (ColumnElement c : parent.getColumns()) {
                    if (c instanceof IdElement) {
                        if ("java.lang.String".equalsIgnoreCase(c.getType())) {
                            setColumnTypeAndSize(columnDB, "java.lang.String", 128, "false");
                        }
                        break;
                    }
                }
            }
        }


        // The reference is always attached to the key object; the key reaches the table only if
        // the partitioning check passes, otherwise the skip is logged with the "Z#" table name.
        foreignKey.addReference(reference);
        if (needAddFKCheckPartitioning(referenceClass)) {
            DeployerUtils.addForeignKey(table, foreignKey);
        } else {
            deploymentLogger.info(String.format(Messages.getString("FKNotAddedToTable"), foreignKey.getName(), table.getName(), "Z#" + referenceClass.getClassId()));
        }
    }

    /**
     * No foreign key when unconstrained is true, the referenced class has a temp type, or this
     * property is a mapped attribute.
     */
    protected boolean needAddFK(final HibernateClass referenceClass) {
        return !getUnconstrained() &&
                referenceClass.getTempType() == null &&
                !isMappedAttr();
    }

    /**
     * Возвращает значение, показывающее нужно ли создавать FK.
     * FK не создаётся, если первичный ключ таблицы, на которую ссылаемся, состоит не из одного столбца.
     *
     * @return Значение, показывающее нужно ли создавать FK.
     */
    protected boolean needAddFKCheckPartitioning(HibernateClass referenceClass) {
        // The table is found by "Z#" plus class id, not by the mapped table name used above; if it
        // is missing, the result equals needAddFK, and a found table with two primary key columns
        // blocks the key.
        final Table referenceTable = getInfoForDeploy().getCurrentModel().findTable("Z#" + referenceClass.getClassId());
        final boolean isTablePartitionedByMigration = null != referenceTable && 1 != referenceTable.getPrimaryKeyColumnCount();
        return needAddFK(referenceClass) && !isTablePartitionedByMigration;
    }

    /**
     * The column is added to the table here, before its type is set, and callers keep changing the
     * same object afterwards.
     */
    private Column createReferenceColumn(Table table, boolean pk, String columnName) {
        Column columnDB = super.createDBColumn(table);
        columnDB.setName(columnName);
        columnDB.setRequired(getNotNull());
        DeployerUtils.addColumn(table, columnDB, pk);
        return columnDB;
    }

    protected String getRefClass() {
        return getMetaValue("reference_class");
    }

    /**
     * Only a value equal to "true" ignoring case makes the reference unconstrained.
     */
    protected Boolean getUnconstrained() {
        return Boolean.valueOf(getElementValue("unconstrained"));
    }

    /**
     * Fixed String type of size 16, like the class id column.
     */
    private void addStateIdColumn(final Table table) {
        final Column columnDB = super.createDBColumn(table);
        setColumnTypeAndSize(columnDB, "java.lang.String", 16, "false");
        DeployerUtils.addColumn(table, columnDB);
    }

    /**
     * The column gets identifier type plus a non-unique system index named from the table alone,
     * e.g. "Z#IX_Z#DOC_COLL" for table "Z#DOC".
     */
    private void addCollectionIdColumn(final Table table) {
        final Column column = super.createDBColumn(table);
        setColumnIdentifierType(column, getInfoForDeploy().isIdentifiersWithoutPrecision());
        DeployerUtils.addColumn(table, column);

        final Index index = new NonUniqueIndex();
        index.setTypeIndex(TypeIndex.SYS);
        final IndexColumn indexColumn = new IndexColumn(column);
        indexColumn.setOrdinalPosition(1);
        if (indexColumn.getName().contains("#")) {
            indexColumn.setName('"' + indexColumn.getName() + '"');
        }
        index.setName(String.format("Z#IX_%s_COLL", table.getName()));
        index.addColumn(indexColumn);
        DeployerUtils.addIndex(table, index);
    }

    private void addSUColumn(final Table table) {
        final Column column = super.createDBColumn(table);
        setColumnIdentifierType(column, getInfoForDeploy().isIdentifiersWithoutPrecision());
        DeployerUtils.addColumn(table, column);
    }

    /**
     * Built from the base column so the name can be normalized through getColumnName; qual, class
     * id and struct id are then copied as createDBColumn would.
     */
    private void addCollectionColumn(final Table table) {
        final Column column = super.createBaseDbColumn();
        column.setName(DeployerUtils.getColumnName(getColumn()));
        setColumnIdentifierType(column, getInfoForDeploy().isIdentifiersWithoutPrecision());
        column.setColumnQual(getQual());
        column.setClassId(table.getClassId());
        column.setComponentStructId(getColumnStructName());
        // Mapped attributes get a plain column with no view data, auto-increment or index.
        if (!isMappedAttr()) {
            saveDataViewC2O(column, table);
            // Constrained collections become required, auto-increment columns fed by the sequence
            // named in "seq" meta, with a unique index added directly to the table before the
            // column itself is added.
            if (!getUnconstrained()) {
                column.setRequired(true);
                column.setAutoIncrement(true);
                column.setAutoIncrementSeq(getSeq());

                final Index index = new UniqueIndex();
                index.setTypeIndex(TypeIndex.SYS);
                final IndexColumn indexColumn = new IndexColumn(column);
                indexColumn.setOrdinalPosition(1);
                if (indexColumn.getName().contains("#")) {
                    indexColumn.setName('"' + indexColumn.getName() + '"');
                }
                // Both parts are upper-cased, so table "z#doc" and column "items" give
                // "Z#IX_Z#DOC_COL#ITEMS".
                final String indexName = String.format("Z#IX_%s_COL#%s", table.getName().toUpperCase(), column.getName().toUpperCase());
                index.setName(indexName);
                index.addColumn(indexColumn);
                table.addIndex(index);
            }
        }
        DeployerUtils.addColumn(table, column);
    }

    /**
     * Captures what is needed later to build a view for the collection's target class.
     */
    private void saveDataViewC2O(Column column, Table table) {
        final ViewC2OData viewC2O = new ViewC2OData();
        viewC2O.setTableName(table.getName());
        viewC2O.setColumnName(column.getName());
        final String classTarget = getTarget();
        viewC2O.setTargetClassId(classTarget);
        HibernateClass hibernateClass = getInfoForDeploy().getHibernateClass();
        viewC2O.setKeyAttr(hibernateClass.getKeyAttr());
        viewC2O.setTempType(table.getTempType());
        viewC2O.setRowId(table.isRowIdTable());
        // A class with children overwrites the parent id with its own table name, so the
        // children's tables are listed under it.
        if (hibernateClass.getParentClass() != null) {
            viewC2O.setParentClassId(hibernateClass.getParentClass().getTable());
        }
        if (!hibernateClass.getChildClasses().isEmpty()) {
            viewC2O.setParentClassId(table.getName());
            hibernateClass.getChildClasses().forEach(a -> viewC2O.addChildClassId(a.getTable()));
        }
        // The first entry for a target class starts its list and later entries are appended to it.
        if (getInfoForDeploy().getDataViewC2O().containsKey(classTarget)) {
            getInfoForDeploy().getDataViewC2O().get(classTarget).add(viewC2O);
        } else {
            getInfoForDeploy().getDataViewC2O().put(classTarget, Stream.of(viewC2O).collect(Collectors.toList()));
        }
    }

    /**
     * A property without a column name is logged and skipped instead of failing the deployment.
     */
    private void addSimpleColumn(final Table table) {
        if (this.getColumn() == null) {
            deploymentLogger.error("Column does not exist. Property: " + this.getName() + " table: " + table.getName());
            return;
        }
        final Column column = super.createDBColumn(table);
        column.setName(DeployerUtils.getColumnName(getColumn()));
        column.setComponentStructId(getColumnStructName());

        // An OLE Long becomes BigDecimal; otherwise the declared type is used, with the has-time
        // meta passed only when the generate-date-time flag is set and "true" passed in all other
        // cases.
        if (isOLEWithLongType()) {
            setColumnTypeAndSize(column, "java.math.BigDecimal", getSize(), "false");
        } else if (getInfoForDeploy().getGenDateTimeJava()) {
            setColumnTypeAndSize(column, getType(), getSize(), getHasTime());
        } else {
            setColumnTypeAndSize(column, getType(), getSize(), "true");
        }

        // Scale and precision are applied after the type, so precision overrides the size, e.g.
        // size 10 with precision 18 leaves size "18".
        final Integer scale = getScale();
        if (scale != null) {
            column.setScale(scale);
        }

        final Integer precision = getPrecision();
        if (precision != null) {
            column.setSize(precision.toString());
        }

        // A missing not-null meta leaves the column optional.
        column.setRequired(getNotNull());
        DeployerUtils.addColumn(table, column);
    }
}
