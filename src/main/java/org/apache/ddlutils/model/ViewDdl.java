package org.apache.ddlutils.model;

/**
 * A view that uses a table: its name and the full CREATE OR REPLACE VIEW text.
 */
public class ViewDdl {

    private final String name;
    private final String ddl;

    public ViewDdl(String name, String ddl) {
        this.name = name;
        this.ddl = ddl;
    }

    public String getName() {
        return name;
    }

    public String getDdl() {
        return ddl;
    }
}
