package org.apache.ddlutils.util;

/**
 * How the generated DDL is used: applied to the database or only saved, with NOT NULL and index
 * creation postponed or not, narrowed by a PCK or not. Shared by the deployer and PlatformInfo.
 */
public class ActionMode {

    private boolean apply;
    private boolean postponed;
    private boolean pckMode;

    public ActionMode(boolean apply) {
        this.apply = apply;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public boolean isPostponed() {
        return postponed;
    }

    public void setPostonedNode(boolean postponed) {
        this.postponed = postponed;
    }

    public void setPckMode(boolean pckMode) {
        this.pckMode = pckMode;
    }
}
