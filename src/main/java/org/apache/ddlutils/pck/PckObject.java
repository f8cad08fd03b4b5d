package org.apache.ddlutils.pck;

import java.util.ArrayList;
import java.util.List;

/**
 * What a PCK file lists for one class: the class itself, its attributes, indexes, check
 * constraints and views, and whether it has workflow state transitions. Names compare ignoring case.
 */
public class PckObject {

    private boolean haveType;
    private boolean haveWorkflowStateTrans;
    private final List<String> attrs = new ArrayList<>();
    private final List<ElementPck> indexes = new ArrayList<>();
    private final List<ElementPck> constraints = new ArrayList<>();
    private final List<ElementPck> views = new ArrayList<>();

    /** The class itself (CLASS line): its table and system columns. */
    public boolean isHaveType() {
        return haveType;
    }

    public void setHaveType(boolean haveType) {
        this.haveType = haveType;
    }

    public boolean hasTypeOrAttrs() {
        return haveType || !attrs.isEmpty();
    }

    /** STATE_ID is needed when the class (or a descendant) has workflow state transitions. */
    public boolean isNeedStateId() {
        return haveWorkflowStateTrans;
    }

    public void setHaveWorkflowStateTrans(boolean haveWorkflowStateTrans) {
        this.haveWorkflowStateTrans = haveWorkflowStateTrans;
    }

    public void addAttribute(String qual) {
        attrs.add(qual);
    }

    public boolean findAttribute(String qual) {
        return attrs.stream().anyMatch(a -> a.equalsIgnoreCase(qual));
    }

    public List<ElementPck> getIndexes() {
        return indexes;
    }

    public List<ElementPck> getConstraints() {
        return constraints;
    }

    public List<ElementPck> getViews() {
        return views;
    }

    public boolean findIndex(String name) {
        return contains(indexes, name);
    }

    public boolean findConstraint(String name) {
        return contains(constraints, name);
    }

    public boolean findView(String name) {
        return contains(views, name);
    }

    private static boolean contains(List<ElementPck> elements, String name) {
        return name != null && elements.stream().anyMatch(e -> e.getElementName().equalsIgnoreCase(name));
    }
}
