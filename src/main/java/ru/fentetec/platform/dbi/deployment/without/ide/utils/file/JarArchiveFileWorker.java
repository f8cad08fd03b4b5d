/*
 * Reads a jar-format archive once init has opened it. It returns the text of entries whose names
 * end with a suffix, optionally only those under a root prefix that is cut from the returned
 * names. The Hibernate mappings among those entries are unmarshalled into classes keyed by
 * upper-case short class name. The open JarFile is the only mutable state: until init opens it, or
 * when the path is missing and check is false, every reader treats the archive as empty and the
 * manifest as null. init calls close first, so calling it again reopens the file instead of
 * keeping the old handle.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateMapping;

/**
 * A .jar archive: its entries at the root.
 */
public class JarArchiveFileWorker implements IFileWorker {

    private static final String HBM_SUFFIX = ".hbm.xml";
    private static final String ORM_PACKAGE = "ru.fentetec.platform.business.orm.";

    private final String pathJarFile;
    private final boolean check;
    /**
     * Entries must start with this prefix and lose it in returned names; with "WEB-INF/classes/"
     * the entry "WEB-INF/classes/a.hbm.xml" is returned as "a.hbm.xml", and with "" every entry is
     * considered unchanged.
     */
    private final String rootPrefix;
    private JarFile jarFile;

    /**
     * @param check the archive must exist; without it a missing archive reads as an empty one
     */
    public JarArchiveFileWorker(String pathJarFile, boolean check) {
        this(pathJarFile, check, "");
    }

    protected JarArchiveFileWorker(String pathJarFile, boolean check, String rootPrefix) {
        this.pathJarFile = pathJarFile;
        this.check = check;
        this.rootPrefix = rootPrefix;
    }

    /**
     * The archive path, null when there is none.
     */
    public String getPathJarFile() {
        return pathJarFile;
    }

    @Override
    public void init() {
        close();
        // A path that names a directory or nothing counts as missing; without check, init returns
        // with jarFile left null.
        if (pathJarFile == null || !new File(pathJarFile).isFile()) {
            if (check) {
                throw new DbiRuntimeException(String.format(Messages.getString("ArchiveNotFound"), pathJarFile));
            }
            return;
        }
        try {
            jarFile = new JarFile(pathJarFile);
        } catch (IOException e) {
            throw new DbiRuntimeException(String.format(Messages.getString("ArchiveReadError"), pathJarFile, e.getMessage()));
        }
    }

    @Override
    public void close() {
        if (jarFile != null) {
            try {
                jarFile.close();
            } catch (IOException e) {
                // nothing was written, so nothing is lost
            }
            // Cleared even when close failed, so later reads see no archive and a second close
            // does nothing.
            jarFile = null;
        }
    }

    @Override
    public Map<String, HibernateClass> getAllTBPs() {
        Map<String, HibernateClass> result = new HashMap<>();
        // The TreeMap visits entries in name order; when two mappings yield the same key, the
        // class from the later entry replaces the earlier one.
        Map<String, String> files = new TreeMap<>(getTextFiles(HBM_SUFFIX));
        // With no mapping entries this returns before any JAXB context is built.
        if (files.isEmpty()) {
            return result;
        }
        // One unmarshaller and one reader serve every entry, which are parsed one after another.
        Unmarshaller unmarshaller = createUnmarshaller();
        XMLReader reader = createReader();
        for (Map.Entry<String, String> file : files.entrySet()) {
            HibernateMapping mapping;
            try {
                mapping = (HibernateMapping) unmarshaller.unmarshal(new SAXSource(reader, new InputSource(new StringReader(file.getValue()))));
            } catch (JAXBException e) {
                throw new DbiRuntimeException(String.format(Messages.getString("ArchiveXmlError"), file.getKey(),
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
            for (HibernateClass hibernateClass : mapping.getClasses()) {
                // The trailing dot of ORM_PACKAGE goes too:
                // "ru.fentetec.platform.business.orm.Acc" becomes "Acc" and then the key "ACC"; a
                // name outside that package keeps its full text, only upper-cased.
                result.put(hibernateClass.getName().replace(ORM_PACKAGE, "").toUpperCase(), hibernateClass);
            }
        }
        return result;
    }

    private static Unmarshaller createUnmarshaller() {
        try {
            return JAXBContext.newInstance(HibernateMapping.class).createUnmarshaller();
        } catch (JAXBException e) {
            throw new DbiRuntimeException(e);
        }
    }

    /**
     * A parser that does not load the external DTD of a mapping's DOCTYPE (no network access).
     */
    private static XMLReader createReader() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Turns off loading of the DOCTYPE's external DTD; a parser that does not recognise
            // this feature makes setFeature throw, and the catch below wraps that.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newSAXParser().getXMLReader();
        } catch (Exception e) {
            throw new DbiRuntimeException(e);
        }
    }

    @Override
    public ArchiveManifest getManifest() {
        try {
            return new ArchiveManifest(jarFile == null ? null : jarFile.getManifest());
        } catch (IOException e) {
            throw new DbiRuntimeException(String.format(Messages.getString("ArchiveReadError"), pathJarFile, e.getMessage()));
        }
    }

    @Override
    public Map<String, String> getTextFiles(String suffix) {
        Map<String, String> result = new HashMap<>();
        if (jarFile == null) {
            return result;
        }
        for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            // The suffix is tested on the whole entry name, so "views.xml" also matches an entry
            // named "x-views.xml"; directory entries are skipped.
            if (entry.isDirectory() || !name.startsWith(rootPrefix) || !name.endsWith(suffix)) {
                continue;
            }
            try (InputStream in = jarFile.getInputStream(entry)) {
                // Each entry is read whole into memory and decoded as UTF-8.
                result.put(name.substring(rootPrefix.length()), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The failing entry is named as archive path, "!", entry name.
                throw new DbiRuntimeException(String.format(Messages.getString("ArchiveReadError"), pathJarFile + "!" + name, e.getMessage()));
            }
        }
        return result;
    }
}
