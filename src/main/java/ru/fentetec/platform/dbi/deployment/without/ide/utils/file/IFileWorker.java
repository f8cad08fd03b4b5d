package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.util.Map;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * Access to the application archive.
 */
public interface IFileWorker {

    /** Opens the archive. */
    void init();

    /** Closes the archive; does nothing when it is not open. */
    void close();

    /**
     * The top classes of every *.hbm.xml entry, keyed by class name without the package
     * ru.fentetec.platform.business.orm, in upper case.
     */
    Map<String, HibernateClass> getAllTBPs();

    ArchiveManifest getManifest();

    /**
     * Entry name relative to the archive root -> its UTF-8 text, for every entry whose name ends with suffix.
     */
    Map<String, String> getTextFiles(String suffix);
}
