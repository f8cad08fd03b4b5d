package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * {@code <meta attribute="name">value</meta>}: a named value of a class or a column.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaElement {

    @XmlAttribute
    private String attribute;
    @XmlValue
    private String value;

    public String getAttribute() {
        return attribute;
    }

    /**
     * The text without surrounding white space.
     */
    public String getValue() {
        return value == null ? null : value.trim();
    }
}
