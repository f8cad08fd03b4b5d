package org.apache.ddlutils;

import org.apache.ddlutils.util.ActionMode;

/**
 * Settings of a platform that the builder and the comparator read.
 */
public class PlatformInfo {

    private boolean delimitedIdentifiersSupported = true;
    private String delimiterToken = "\"";
    private String delimiterColumnToken = "";
    private boolean tempTableAsDdl;
    private boolean skipExistsUserIndexConstraints;
    private ActionMode applyMode = new ActionMode(true);

    public void setDelimitedIdentifiersSupported(boolean delimitedIdentifiersSupported) {
        this.delimitedIdentifiersSupported = delimitedIdentifiersSupported;
    }

    public String getDelimiterToken() {
        return delimiterToken;
    }

    public void setDelimiterToken(String delimiterToken) {
        this.delimiterToken = delimiterToken;
    }

    public String getDelimiterColumnToken() {
        return delimiterColumnToken;
    }

    public void setDelimiterColumnToken(String delimiterColumnToken) {
        this.delimiterColumnToken = delimiterColumnToken;
    }

    /** Temporary tables are not created: their CREATE TABLE is handed out as text. */
    public boolean isTempTableAsDdl() {
        return tempTableAsDdl;
    }

    public void setTempTableAsDdl(boolean tempTableAsDdl) {
        this.tempTableAsDdl = tempTableAsDdl;
    }

    /** User indexes and check constraints that already exist are left as they are. */
    public boolean isSkipExistsUserIndexConstraints() {
        return skipExistsUserIndexConstraints;
    }

    public void setSkipExistsUserIndexConstraints(boolean skipExistsUserIndexConstraints) {
        this.skipExistsUserIndexConstraints = skipExistsUserIndexConstraints;
    }

    public ActionMode getApplyMode() {
        return applyMode;
    }

    public void setApplyMode(ActionMode applyMode) {
        this.applyMode = applyMode;
    }
}
