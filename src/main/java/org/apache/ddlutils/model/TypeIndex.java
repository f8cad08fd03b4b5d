package org.apache.ddlutils.model;

/**
 * System indexes are the ones the deployer names itself (Z#IX_...), user indexes all the others.
 */
public enum TypeIndex {
    SYS, USER;

    private static final String SYS_PREFIX = "Z#IX_";

    /** The type an index of this name has. */
    public static TypeIndex byName(String indexName) {
        return indexName != null && indexName.replace("\"", "").toUpperCase().startsWith(SYS_PREFIX) ? SYS : USER;
    }

    /** An index without a type set is judged by its name. */
    public static boolean isSysIndex(Index index) {
        TypeIndex type = index.getTypeIndex() != null ? index.getTypeIndex() : byName(index.getName());
        return type == SYS;
    }

    public static boolean isUserIndex(Index index) {
        return !isSysIndex(index);
    }
}
