package org.apache.ddlutils.alteration;

import org.apache.ddlutils.model.Database;

/**
 * A change of a database model.
 */
public interface ModelChange {

    /** Makes the change in the given model. */
    void apply(Database model, boolean caseSensitive);
}
