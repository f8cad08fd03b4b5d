/*
 * JAXB binding for a composite primary key that holds its key-property entries in document order.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * {@code <composite-id>}: a primary key of several {@code <key-property>} columns.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CompositeIdElement {

    /**
     * Starts as an empty list, so a composite-id with no key-property entries gives an empty list.
     */
    @XmlElement(name = "key-property")
    private List<KeyPropertyElement> keyColumnElements = new ArrayList<>();

    public List<KeyPropertyElement> getKeyColumnElements() {
        return keyColumnElements;
    }
}
