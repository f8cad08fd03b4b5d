/*
 * JAXB binds the hibernate-mapping root element by field access: each repeated class child is
 * gathered, in document order, into one list that the getter returns as is.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a mapping document ({@code *.hbm.xml}): its top classes.
 */
@XmlRootElement(name = "hibernate-mapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateMapping {

    /**
     * Starts as an empty list, so a document with no class elements leaves it empty instead of
     * null.
     */
    @XmlElement(name = "class")
    private List<HibernateClass> classes = new ArrayList<>();

    public List<HibernateClass> getClasses() {
        return classes;
    }
}
