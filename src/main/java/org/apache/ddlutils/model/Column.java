package org.apache.ddlutils.model;

import java.sql.JDBCType;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.pck.PckObject;

/**
 * A table column. The type is a java.sql.Types code; size is the length or precision ("38"),
 * scale the number of digits after the point.
 */
public class Column {

    private String name;
    private String classId;
    private String columnQual;
    private String componentStructId;
    private List<String> typesNestedStructures;
    private int typeCode;
    private String size;
    private int scale;
    private boolean required;
    private boolean primaryKey;
    private boolean autoIncrement;
    private String autoIncrementSeq;
    private String defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Class id of the table the column belongs to. */
    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    /** Qualifier of the class attribute the column stores; null for system columns. */
    public String getColumnQual() {
        return columnQual;
    }

    public void setColumnQual(String columnQual) {
        this.columnQual = columnQual;
    }

    /** Class id of the structure a structure column stores, else null. */
    public String getComponentStructId() {
        return componentStructId;
    }

    public void setComponentStructId(String componentStructId) {
        this.componentStructId = componentStructId;
    }

    public List<String> getTypesNestedStructures() {
        return typesNestedStructures;
    }

    public void setTypesNestedStructures(List<String> typesNestedStructures) {
        this.typesNestedStructures = typesNestedStructures;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    /** The JDBC type name of the type code, e.g. "VARCHAR". */
    public String getType() {
        try {
            return JDBCType.valueOf(typeCode).getName();
        } catch (IllegalArgumentException e) {
            return String.valueOf(typeCode);
        }
    }

    /** Sets the type code from a JDBC type name, e.g. "NUMERIC". */
    public void setType(String type) {
        this.typeCode = JDBCType.valueOf(type.toUpperCase()).getVendorTypeNumber();
    }

    public String getSize() {
        return size;
    }

    /** "p,s" sets both the size and the scale. */
    public void setSize(String size) {
        if (size != null && size.contains(",")) {
            int pos = size.indexOf(',');
            this.scale = Integer.parseInt(size.substring(pos + 1).trim());
            size = size.substring(0, pos).trim();
        }
        this.size = size;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    /** The sequence that gives values to an auto-increment column. */
    public String getAutoIncrementSeq() {
        return autoIncrementSeq;
    }

    public void setAutoIncrementSeq(String autoIncrementSeq) {
        this.autoIncrementSeq = autoIncrementSeq;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * For a structure column: true when the PCK holds its structure class, one of its nested
     * structure classes, or (through the structure's table in currentModel) a structure nested
     * deeper.
     */
    public boolean needApplyNested(Database currentModel, Map<String, PckObject> infoFromPck) {
        return componentStructId != null && needStruct(componentStructId, typesNestedStructures, currentModel, infoFromPck, new HashSet<>());
    }

    private static boolean needStruct(String structId, List<String> nested, Database model, Map<String, PckObject> infoFromPck, Set<String> seen) {
        if (!seen.add(structId)) {
            return false;
        }
        if (inPck(structId, infoFromPck) || nested != null && nested.stream().anyMatch(id -> inPck(id, infoFromPck))) {
            return true;
        }
        Table table = model == null ? null : model.findTableClassName(structId);
        if (table != null) {
            for (Column column : table.getColumns()) {
                if (column.componentStructId != null && needStruct(column.componentStructId, column.typesNestedStructures, model, infoFromPck, seen)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inPck(String classId, Map<String, PckObject> infoFromPck) {
        PckObject pckObject = infoFromPck.get(classId);
        return pckObject != null && pckObject.hasTypeOrAttrs();
    }
}
