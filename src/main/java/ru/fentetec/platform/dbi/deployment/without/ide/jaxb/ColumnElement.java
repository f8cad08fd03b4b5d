/*
 * Describes one column as read from XML through JAXB property access: the type, name and column
 * attributes are bound through the annotated setters, and nearly every other value is looked up by
 * name in a list of meta entries. Subclasses decide a ModelColumnType and implement addColumn,
 * building DDL columns with createDBColumn or createBaseDbColumn. The deploy-time state
 * (infoForDeploy, struct name, nested structure types) lives in plain fields that callers fill
 * before addColumn runs.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DefaultColumnInfo;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.StorageDeployInfoForColumn;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils.ModelColumnType;

@XmlAccessorType(XmlAccessType.PROPERTY)
public abstract class ColumnElement {

    private String type;
    private String name;
    private String column;
    private DefaultColumnInfo defaultRefColumn;
    /**
     * Stays null until setMeta or the first getMeta call, so getElementValue must tolerate a null
     * list.
     */
    private List<MetaElement> meta;
    private String columnStructName;
    /**
     * Starts as an empty list rather than null, and createBaseDbColumn hands it to each Column it
     * builds.
     */
    private List<String> typesNestedStructures = new LinkedList<>();
    private StorageDeployInfoForColumn infoForDeploy;

    public String getType() {
        return type;
    }

    @XmlAttribute
    public void setType(final String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute
    public void setName(final String name) {
        this.name = name;
    }

    public String getColumn() {
        return column;
    }

    @XmlAttribute
    public void setColumn(final String column) {
        this.column = column;
    }

    /**
     * Creates the list lazily so callers can add entries to the returned list even when XML
     * supplied none.
     */
    public List<MetaElement> getMeta() {
        if (meta == null) {
            setMeta(new ArrayList<MetaElement>());
        }
        return meta;
    }

    public void setMeta(List<MetaElement> meta) {
        this.meta = meta;
    }

    public DefaultColumnInfo getDefaultRefColumn() {
        return defaultRefColumn;
    }

    public void setDefaultRefColumn(DefaultColumnInfo defaultColumn) {
        this.defaultRefColumn = defaultColumn;
    }

    public String getLogging() {
        return getElementValue("logging");
    }

    /**
     * id класса, от которого наследуется текущий класс на уровне Java
     */
    public String getBaseClassId() {
        return getElementValue("base-class-id");
    }

    /**
     * id класса, описываемый текущим классом
     */
    public String getSelfClassId() {
        return getElementValue("self-class-id");
    }

    public String getStructId() {
        return getElementValue("struct-id");
    }

    public String getHasTime() {
        return getElementValue("has-time");
    }

    /**
     * True only for a two-character logging value whose first character is "1" on a non-mapped
     * column, e.g. "10" gives true, while "01", "1" or "100" give false.
     */
    public boolean isArchive() {
        final String loggingValue = getLogging();
        return !Strings.isNullOrEmpty(loggingValue) &&
                loggingValue.length() == 2 &&
                loggingValue.substring(0, 1).contains("1") &&
                !isMappedAttr();
    }

    /**
     * Boolean.valueOf(String) yields true only for "true" in any case, so a missing or empty meta
     * value gives false, never null.
     */
    public Boolean getNotNull() {
        return Boolean.valueOf(getElementValue("not-null"));
    }

    public Boolean isMappedAttr() {
        return Boolean.valueOf(getElementValue("mapped-attr"));
    }

    public String getMappedClass() {
        return getElementValue("mapped");
    }

    public String getTargetClassId() {
        return getElementValue("target-class-id");
    }

    public String getQual() {
        return getElementValue("qual");
    }

    /**
     * Returns null both for a missing value and for text Ints.tryParse rejects, e.g. "12" gives 12
     * and "12a" gives null.
     */
    protected Integer getElementValueInt(final String name) {
        final String value = getElementValue(name);
        return Strings.isNullOrEmpty(value) ? null : Ints.tryParse(value);
    }

    /**
     * Reads the field directly instead of calling getMeta, so a lookup never creates the list; the
     * first entry whose attribute matches case-insensitively wins.
     */
    protected String getElementValue(final String name) {
        if (meta != null && !meta.isEmpty()) {
            final Optional<MetaElement> element = meta.stream().
                    filter(m -> m.getAttribute().equalsIgnoreCase(name)).
                    findFirst();
            return element.isPresent() ? element.get().getValue() : null;
        }
        return null;
    }

    public abstract ModelColumnType getModelColumnType();

    public abstract void addColumn(Table table);

    /**
     * Layers this element's raw column name, qual and the table's class id onto the base column;
     * the name is not normalized here.
     */
    protected Column createDBColumn(final Table table) {
        Column columnDB = createBaseDbColumn();
        columnDB.setName(getColumn());
        columnDB.setColumnQual(getQual());
        columnDB.setClassId(table.getClassId());
        return columnDB;
    }

    protected Column createBaseDbColumn() {
        final Column columnDB = new Column();
        columnDB.setTypesNestedStructures(getTypesNestedStructures());
        return columnDB;
    }

    public StorageDeployInfoForColumn getInfoForDeploy() {
        return infoForDeploy;
    }

    public void setInfoForDeploy(StorageDeployInfoForColumn infoForDeploy) {
        this.infoForDeploy = infoForDeploy;
    }

    public String getColumnStructName() {
        return columnStructName;
    }

    public void setColumnStructName(String columnStructName) {
        this.columnStructName = columnStructName;
    }

    public List<String> getTypesNestedStructures() {
        return typesNestedStructures;
    }

    public void setTypesNestedStructures(List<String> typesNestedStructures) {
        this.typesNestedStructures = typesNestedStructures;
    }

    /**
     * Requires base-class-id to equal "OLE" ignoring case and the type to be exactly
     * "java.lang.Long".
     */
    public boolean isOLEWithLongType() {
        return "OLE".equalsIgnoreCase(getBaseClassId()) && "java.lang.Long".equals(getType());
    }
}
