/*
 * Builds copies of a schema model that can be altered without changing the source's tables,
 * columns, indexes, keys or constraints. clone(Database) copies every table without its foreign
 * keys, then adds the keys in a second pass. Each table copy takes its columns before its indexes
 * and keys, since those copies bind to columns found by name in the new table. View DDL objects
 * and column type lists are shared rather than copied.
 */
package org.apache.ddlutils.model;

import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.model.trigger.TriggerFactory;

/**
 * Deep copies of model objects. Copied indexes and foreign keys point at the columns and tables
 * of the copy.
 */
public class CloneHelper {

    public Database clone(Database source) {
        Database result = new Database(source.getName());
        for (Table table : source.getTables()) {
            // Keys are left out here because a key's foreign table may come later in the list and
            // would not yet be in result.
            result.addTable(clone(table, false, result, true));
        }
        // Foreign keys last, so that they find their foreign tables in the copy.
        for (int idx = 0; idx < source.getTableCount(); idx++) {
            // This relies on result holding the copies in the same order as source, since addTable
            // is called in source order.
            Table table = result.getTable(idx);
            for (ForeignKey fk : source.getTable(idx).getForeignKeys()) {
                // Passing result as targetModel makes each key point at the copied foreign table
                // rather than the source one.
                table.addForeignKey(clone(fk, table, result, true));
            }
        }
        return result;
    }

    /**
     * A copy of the table; with cloneForeignKeys its foreign keys point at tables of targetModel
     * (by name), or keep only the table name when targetModel lacks them.
     */
    public Table clone(Table source, boolean cloneForeignKeys, Database targetModel, boolean caseSensitive) {
        Table result = new Table();
        result.setName(source.getName());
        result.setSchema(source.getSchema());
        result.setClassId(source.getClassId());
        result.setParentClassId(source.getParentClassId());
        result.setTempType(source.getTempType());
        result.setPartitionBy(source.getPartitionBy());
        result.getPartitions().putAll(source.getPartitions());
        for (Column column : source.getColumns()) {
            // Columns come first because the index and key copies below look columns up in result.
            result.addColumn(clone(column));
        }
        for (Index index : source.getIndices()) {
            result.addIndex(clone(index, result, caseSensitive));
        }
        // Without cloneForeignKeys the copy has no foreign keys at all; clone(Database) uses this
        // to add them once every table exists.
        if (cloneForeignKeys) {
            for (ForeignKey fk : source.getForeignKeys()) {
                // A null targetModel, or one lacking the foreign table, leaves the key with only
                // the foreign table's name.
                result.addForeignKey(clone(fk, result, targetModel, caseSensitive));
            }
        }
        for (CheckConstraint constraint : source.getCheckConstraints()) {
            result.addCheckConstraint(clone(constraint));
        }
        // Both tables then list the same ViewDdl objects.
        result.getViewDdls().addAll(source.getViewDdls());
        for (ExistingTrigger trigger : source.getTriggers()) {
            result.addTrigger(TriggerFactory.cloneTrigger(trigger));
        }
        for (NonExistingTrigger trigger : source.getDropTriggers()) {
            result.addDropTrigger(TriggerFactory.cloneDropTrigger(trigger));
        }
        return result;
    }

    /**
     * Copies all thirteen fields of Column. The typesNestedStructures list itself is shared with
     * the source.
     */
    public Column clone(Column source) {
        Column result = new Column();
        result.setName(source.getName());
        result.setClassId(source.getClassId());
        result.setColumnQual(source.getColumnQual());
        result.setComponentStructId(source.getComponentStructId());
        result.setTypesNestedStructures(source.getTypesNestedStructures());
        result.setTypeCode(source.getTypeCode());
        result.setSize(source.getSize());
        result.setScale(source.getScale());
        result.setRequired(source.isRequired());
        result.setPrimaryKey(source.isPrimaryKey());
        result.setAutoIncrement(source.isAutoIncrement());
        result.setAutoIncrementSeq(source.getAutoIncrementSeq());
        result.setDefaultValue(source.getDefaultValue());
        return result;
    }

    /** A copy of the index whose columns are the same-named columns of targetTable. */
    public Index clone(Index source, Table targetTable, boolean caseSensitive) {
        // Only uniqueness is kept from the source's class: any Index becomes either a UniqueIndex
        // or a NonUniqueIndex.
        Index result = source.isUnique() ? new UniqueIndex() : new NonUniqueIndex();
        result.setName(source.getName());
        result.setTypeIndex(source.getTypeIndex());
        for (IndexColumn column : source.getColumns()) {
            IndexColumn copy = new IndexColumn();
            // The bound column's name is preferred. An unbound index column falls back to its own
            // name.
            String columnName = column.getColumn() != null ? column.getColumn().getName() : column.getName();
            // Quotes are stripped only for the lookup, so "\"Qty\"" is found as Qty. A missing
            // name or column leaves the copy unbound. The copy's own name, set next, keeps the
            // quotes.
            copy.setColumn(columnName == null ? null : targetTable.findColumn(columnName.replace("\"", ""), caseSensitive));
            copy.setName(column.getName());
            copy.setOrdinalPosition(column.getOrdinalPosition());
            result.addColumn(copy);
        }
        return result;
    }

    /** A copy of the key whose columns belong to owningTable and the foreign table of targetModel. */
    public ForeignKey clone(ForeignKey source, Table owningTable, Database targetModel, boolean caseSensitive) {
        ForeignKey result = new ForeignKey(source.getName());
        result.setNotValid(source.isNotValid());
        // The foreign table is resolved by name in targetModel. A null model or a missing table
        // makes this null, and the references then get no foreign column.
        Table foreignTable = targetModel == null ? null : targetModel.findTable(source.getForeignTableName(), caseSensitive);
        if (foreignTable != null) {
            result.setForeignTable(foreignTable);
        } else {
            result.setForeignTableName(source.getForeignTableName());
        }
        for (Reference reference : source.getReferences()) {
            Reference copy = new Reference();
            // A null local name, or a name that owningTable lacks, leaves the reference without a
            // local column.
            Column local = reference.getLocalColumnName() == null ? null : owningTable.findColumn(reference.getLocalColumnName(), caseSensitive);
            Column foreign = foreignTable == null || reference.getForeignColumnName() == null ? null
                    : foreignTable.findColumn(reference.getForeignColumnName(), caseSensitive);
            // Names are always copied, so a reference with unresolved columns still carries both
            // names.
            copy.setLocalColumnName(reference.getLocalColumnName());
            copy.setForeignColumnName(reference.getForeignColumnName());
            if (local != null) {
                copy.setLocalColumn(local);
            }
            if (foreign != null) {
                copy.setForeignColumn(foreign);
            }
            result.addReference(copy);
        }
        return result;
    }

    public CheckConstraint clone(CheckConstraint source) {
        // The constructor sets only name and condition, so the NOT VALID flag has to be copied
        // separately.
        CheckConstraint result = new CheckConstraint(source.getName(), source.getCondition());
        result.setNotValid(source.isNotValid());
        return result;
    }
}
