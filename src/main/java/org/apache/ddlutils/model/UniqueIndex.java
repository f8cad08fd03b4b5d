/*
 * Index whose isUnique always reports true.
 */
package org.apache.ddlutils.model;

public class UniqueIndex extends Index {

    @Override
    public boolean isUnique() {
        return true;
    }
}
