package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import javax.xml.bind.annotation.XmlTransient;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * The column that names an object of a referenced class (its key attribute), which the logging
 * triggers show in place of a reference id.
 */
@XmlTransient
public class DefaultColumnInfo {

	private final String classId;
	private final ColumnElement column;

	/**
	 * Looks for the column whose qual is the key attribute of the class, in the class and its
	 * parents; none when the class is unknown or has no key attribute.
	 */
	public DefaultColumnInfo(String classId, HibernateClass hibernateClass) {
		this.classId = classId;
		this.column = findKeyColumn(hibernateClass);
	}

	private static ColumnElement findKeyColumn(HibernateClass hibernateClass) {
		for (HibernateClass cls = hibernateClass; cls != null; cls = cls.getParentClass()) {
			final String keyAttr = cls.getKeyAttr();
			if (keyAttr == null) {
				continue;
			}
			for (ColumnElement c : cls.getColumns()) {
				if (keyAttr.equalsIgnoreCase(c.getQual())) {
					return c;
				}
			}
		}
		return null;
	}

	public String getClassId() {
		return classId;
	}

	/** The key attribute column, null when not found. */
	public ColumnElement getColumn() {
		return column;
	}

	/**
	 * The logged text of a reference value without a name to show: the id, followed by
	 * '.<target class>' when the reference is to another class; nullValue replaces a null value.
	 */
	public static String attrValsFieldName(ColumnElement column, String fieldName, boolean isResolveRef, String nullValue) {
		String value = fieldName + "::varchar";
		if (isResolveRef) {
			value += "||'." + column.getTargetClassId() + "'";
		}
		return nullValue == null ? value : "COALESCE(" + value + ", " + nullValue + ")";
	}
}
