package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;
import ru.fentetec.platform.dbi.deployment.without.ide.view.c2o.ViewC2OData;

/**
 * What a column needs from the deployer while it adds itself to its table (not part of the mapping XML).
 */
@XmlTransient
public class StorageDeployInfoForColumn {

	private final HibernateClass hibernateClass;
	private final Database currentModel;
	private final Map<String, Table> tables;
	private final Map<String, HibernateClass> resolvedMappings;
	private final Map<String, List<ViewC2OData>> dataViewC2O;
	private final boolean genDateTimeJava;
	private final boolean identifiersWithoutPrecision;
	private final List<ValidateConstraints> validateConstraints;

	public StorageDeployInfoForColumn(HibernateClass hibernateClass, Database currentModel, Map<String, Table> tables,
			Map<String, HibernateClass> resolvedMappings, Map<String, List<ViewC2OData>> dataViewC2O,
			boolean genDateTimeJava, boolean identifiersWithoutPrecision, List<ValidateConstraints> validateConstraints) {
		this.hibernateClass = hibernateClass;
		this.currentModel = currentModel;
		this.tables = tables;
		this.resolvedMappings = resolvedMappings;
		this.dataViewC2O = dataViewC2O;
		this.genDateTimeJava = genDateTimeJava;
		this.identifiersWithoutPrecision = identifiersWithoutPrecision;
		this.validateConstraints = validateConstraints;
	}

	/** The class the column belongs to. */
	public HibernateClass getHibernateClass() {
		return hibernateClass;
	}

	public Database getCurrentModel() {
		return currentModel;
	}

	/** Tables of the desired model built so far, by table name. */
	public Map<String, Table> getTables() {
		return tables;
	}

	/**
	 * Every class of the archive, by its class name without the package, in upper case; a child
	 * class folded into its parent (no table of its own) gives the parent.
	 */
	public Map<String, HibernateClass> getResolvedMappings() {
		return resolvedMappings;
	}

	public Map<String, List<ViewC2OData>> getDataViewC2O() {
		return dataViewC2O;
	}

	public boolean getGenDateTimeJava() {
		return genDateTimeJava;
	}

	public boolean isIdentifiersWithoutPrecision() {
		return identifiersWithoutPrecision;
	}

	/** True when a constraint of that kind is created without checking the existing rows. */
	public boolean isConstraintNotValid(ValidateConstraints kind) {
		return ValidateConstraints.isNotValid(validateConstraints, kind);
	}
}
