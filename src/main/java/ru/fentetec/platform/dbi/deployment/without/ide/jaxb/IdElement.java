package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils.ModelColumnType;

/**
 * The identifier column ({@code <id>}, or {@code <key>} of a child class): the primary key.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class IdElement extends PropertyElement {

    private static final String STRING_TYPE = "java.lang.String";

    @Override
    public ModelColumnType getModelColumnType() {
        return ModelColumnType.ID;
    }

    /**
     * A String id is varchar(128), as the references to it; any other id has the identifier type.
     * Without a type (a child's key) the id type of the top class is taken.
     */
    @Override
    public void addColumn(final Table table) {
        final Column column = createDBColumn(table);
        column.setName(DeployerUtils.getColumnName(getColumn()));
        if (STRING_TYPE.equals(getIdType())) {
            DeployerUtils.setColumnTypeAndSize(column, STRING_TYPE, 128, "false");
        } else {
            DeployerUtils.setColumnIdentifierType(column, getInfoForDeploy().isIdentifiersWithoutPrecision());
        }
        DeployerUtils.addColumn(table, column, true);
    }

    private String getIdType() {
        if (getType() != null) {
            return getType();
        }
        final HibernateClass top = DeployerUtils.getParentClass(getInfoForDeploy().getHibernateClass());
        return top.getColumns().stream().filter(c -> c instanceof IdElement && c.getType() != null)
                .map(ColumnElement::getType).findFirst().orElse(null);
    }
}
