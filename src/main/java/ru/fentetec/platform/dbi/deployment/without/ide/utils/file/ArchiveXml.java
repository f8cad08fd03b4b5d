package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiPredicate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.ddlutils.pck.PckObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * XML files of the archive that describe indexes, check constraints, views, nested types and
 * partitions (README: "Objects of the archive").
 */
public final class ArchiveXml {

    private ArchiveXml() {
    }

    /**
     * The elements named tag of every archive entry ending with suffix, entries in name order.
     */
    public static List<Element> elements(IFileWorker fileWorker, String suffix, String tag) {
        List<Element> result = new ArrayList<>();
        for (Map.Entry<String, String> file : new TreeMap<>(fileWorker.getTextFiles(suffix)).entrySet()) {
            try {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(file.getValue()))).getElementsByTagName(tag);
                for (int i = 0; i < nodes.getLength(); i++) {
                    result.add((Element) nodes.item(i));
                }
            } catch (ParserConfigurationException | SAXException | IOException e) {
                throw new DbiRuntimeException(String.format(Messages.getString("ArchiveXmlError"), file.getKey(), e.getMessage()));
            }
        }
        return result;
    }

    /**
     * The elements named tag grouped by their "class" attribute (class id).
     */
    public static Map<String, List<Element>> byClass(IFileWorker fileWorker, String suffix, String tag) {
        Map<String, List<Element>> result = new LinkedHashMap<>();
        for (Element element : elements(fileWorker, suffix, tag)) {
            result.computeIfAbsent(element.getAttribute("class"), k -> new ArrayList<>()).add(element);
        }
        return result;
    }

    /**
     * Attribute value, null when absent or empty.
     */
    public static String attr(Element element, String name) {
        String value = element.getAttribute(name).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Counts the named elements of the deployed classes; with a pck, only those it names.
     */
    public static int count(Map<String, List<Element>> byClass, Map<String, PckObject> infoFromPck,
            Map<String, HibernateClass> classes, BiPredicate<PckObject, String> named) {
        int count = 0;
        for (HibernateClass hibernateClass : classes.values()) {
            PckObject pckObject = infoFromPck.get(hibernateClass.getClassId());
            for (Element element : byClass.getOrDefault(hibernateClass.getClassId(), List.of())) {
                if (infoFromPck.isEmpty() || pckObject != null && named.test(pckObject, element.getAttribute("name"))) {
                    count++;
                }
            }
        }
        return count;
    }
}
