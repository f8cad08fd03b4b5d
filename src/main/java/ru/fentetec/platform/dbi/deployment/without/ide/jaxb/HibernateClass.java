package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A mapped class ({@code <class>}, or a child class nested in its parent as {@code <joined-subclass>}
 * or {@code <subclass>}). Class-level values are read from its {@code <meta>} elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateClass {

    private static final String TABLE_PREFIX = "Z#";

    @XmlAttribute
    private String name;
    @XmlAttribute
    private String table;
    @XmlElement(name = "meta")
    private List<MetaElement> meta = new ArrayList<>();
    @XmlElements({
            @XmlElement(name = "id", type = IdElement.class),
            @XmlElement(name = "key", type = IdElement.class),
            @XmlElement(name = "property", type = PropertyElement.class)})
    private List<ColumnElement> columns = new ArrayList<>();
    @XmlElement(name = "composite-id")
    private CompositeIdElement compositeId;
    @XmlElements({
            @XmlElement(name = "joined-subclass", type = HibernateClass.class),
            @XmlElement(name = "subclass", type = HibernateClass.class)})
    private List<HibernateClass> childClasses = new ArrayList<>();
    @XmlTransient
    private HibernateClass parentClass;
    @XmlTransient
    private final List<String> foldedNames = new ArrayList<>();

    /**
     * JAXB callback (children come first): a nested class learns its parent; a child without a table
     * is folded into this class (its columns and children move here), so each child has its own table.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (parent instanceof HibernateClass) {
            parentClass = (HibernateClass) parent;
        }
        for (HibernateClass child : List.copyOf(childClasses)) {
            if (child.table == null) {
                childClasses.remove(child);
                columns.addAll(child.columns);
                child.childClasses.forEach(c -> c.parentClass = this);
                childClasses.addAll(child.childClasses);
                foldedNames.add(child.name);
                foldedNames.addAll(child.foldedNames);
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The table name in double quotes, as SQL names it (written with or without them); a child class
     * without one shares its parent's table.
     */
    public String getTable() {
        if (table == null) {
            return parentClass != null ? parentClass.getTable() : null;
        }
        return '"' + table.replace("\"", "") + '"';
    }

    /**
     * Meta "class-id"; without it the table name after "Z#".
     */
    public String getClassId() {
        String classId = getMetaValue("class-id");
        if (classId == null && getTable() != null) {
            String tableName = getTable().replace("\"", "");
            classId = tableName.startsWith(TABLE_PREFIX) ? tableName.substring(TABLE_PREFIX.length()) : tableName;
        }
        return classId;
    }

    /**
     * Meta "temp-type" of a temporary class, e.g. PRESERVE_ROWS or DELETE_ROWS; null for a permanent one.
     */
    public String getTempType() {
        return getMetaValue("temp-type");
    }

    public boolean isTemp() {
        return getTempType() != null;
    }

    /**
     * Meta "key-attr": the qual of the attribute that names an object of the class.
     */
    public String getKeyAttr() {
        return getMetaValue("key-attr");
    }

    public String getSchema() {
        return getMetaValue("schema");
    }

    /**
     * id, key and property columns in document order.
     */
    public List<ColumnElement> getColumns() {
        return columns;
    }

    public CompositeIdElement getCompositeId() {
        return compositeId;
    }

    public List<HibernateClass> getChildClasses() {
        return childClasses;
    }

    public HibernateClass getParentClass() {
        return parentClass;
    }

    /**
     * Names of the child classes without a table folded into this class.
     */
    public List<String> getFoldedNames() {
        return foldedNames;
    }

    /**
     * First meta of that name (ignoring case), null when absent or empty.
     */
    private String getMetaValue(String attribute) {
        return meta.stream().filter(m -> attribute.equalsIgnoreCase(m.getAttribute())).findFirst()
                .map(MetaElement::getValue).filter(v -> !v.isEmpty()).orElse(null);
    }
}
