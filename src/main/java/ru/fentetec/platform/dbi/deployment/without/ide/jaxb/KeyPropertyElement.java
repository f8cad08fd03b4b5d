/*
 * Adds one composite-id key property to a table as part of the primary key. Reference properties
 * take the reference path with the key flag set, and plain ones are added as ordinary properties
 * and then marked.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils.ModelColumnType;

/**
 * {@code <key-property>} of a composite id: a simple or reference column of the primary key.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class KeyPropertyElement extends PropertyElement {

    @Override
    public void addColumn(final Table table) {
        // The reference branch returns at once, so the lookup and marking below apply only to
        // plain key columns.
        if (getModelColumnType() == ModelColumnType.REFERENCE) {
            addReferenceColumn(table, true);
            return;
        }
        super.addColumn(table);
        // Looked up by the same derived name the superclass used; if no column was added, nothing
        // is marked.
        final Column column = table.findColumn(DeployerUtils.getColumnName(getColumn()));
        if (column != null) {
            // A primary key column cannot be null, so required is set together with the key flag.
            column.setPrimaryKey(true);
            column.setRequired(true);
        }
    }
}
