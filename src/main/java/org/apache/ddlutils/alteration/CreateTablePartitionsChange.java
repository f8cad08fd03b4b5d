/*
 * Holds, for one table, the partitions that the desired model has and the current one lacks, and
 * records them in the model's table on apply.
 */
package org.apache.ddlutils.alteration;

import java.util.Map;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

/**
 * Creates partitions of a partitioned table: partition table name -> bound clause.
 */
public class CreateTablePartitionsChange extends TableChangeImplBase {

    private final Map<String, String> partitions;

    public CreateTablePartitionsChange(Table table, Map<String, String> partitions) {
        super(table);
        this.partitions = partitions;
    }

    public Map<String, String> getPartitions() {
        return partitions;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
        // putAll replaces the bound clause of any partition already held under the same name.
        findChangedTable(model, caseSensitive).getPartitions().putAll(partitions);
    }
}
