package org.apache.ddlutils.pck;

/**
 * Named element of a PCK class entry (index, check constraint or view).
 */
public class ElementPck {

    private final String elementName;

    public ElementPck(String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }
}
