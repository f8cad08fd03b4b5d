/*
 * Index whose isUnique always reports false.
 */
package org.apache.ddlutils.model;

public class NonUniqueIndex extends Index {

    @Override
    public boolean isUnique() {
        return false;
    }
}
