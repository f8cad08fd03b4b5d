package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;

/**
 * An index that is not created, only listed in skipped.pck; the model stays as it is.
 */
public class SkippedIndexChange extends TableChangeImplBase implements IIndexChange {

    private final Index newIndex;

    public SkippedIndexChange(Table table, Index newIndex) {
        super(table);
        this.newIndex = newIndex;
    }

    public Index getNewIndex() {
        return newIndex;
    }

    @Override
    public Index getIndex() {
        return newIndex;
    }

    @Override
    public void apply(Database model, boolean caseSensitive) {
    }
}
