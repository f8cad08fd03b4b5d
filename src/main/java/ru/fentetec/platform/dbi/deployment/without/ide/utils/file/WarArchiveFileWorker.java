package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

/**
 * A .war archive: the same entries as a jar, under WEB-INF/classes/.
 */
public class WarArchiveFileWorker extends JarArchiveFileWorker {

    static final String CLASSES_DIR = "WEB-INF/classes/";

    public WarArchiveFileWorker(String pathJarFile, boolean check) {
        super(pathJarFile, check, CLASSES_DIR);
    }
}
