/*
 * Drops a foreign key from the model's table of the same name. The held key comes from the changed
 * table and is first matched against the model table's keys, then the match is removed.
 */
package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

public class RemoveForeignKeyChange extends TableChangeImplBase implements IForeignKeyChange {

    private final ForeignKey foreignKey;

    public RemoveForeignKeyChange(Table table, ForeignKey foreignKey) {
        super(table);
        this.foreignKey = foreignKey;
    }

    @Override
    public ForeignKey getForeignKey() {
        return foreignKey;
    }

    /** Removes the foreign key of the same name. */
    @Override
    public void apply(Database model, boolean caseSensitive) {
        Table table = findChangedTable(model, caseSensitive);
        // findForeignKey receives the whole key plus caseSensitive, not just a name as the index
        // and column removals do.
        table.removeForeignKey(table.findForeignKey(foreignKey, caseSensitive));
    }
}
