package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

/**
 * The optional archive of -delete: a jar, or a war by its extension; getPathJarFile is null without one.
 */
public class RemoverFileWorker extends JarArchiveFileWorker {

    public RemoverFileWorker(String pathJarFile, boolean check) {
        super(pathJarFile, check, pathJarFile != null && pathJarFile.endsWith(".war") ? WarArchiveFileWorker.CLASSES_DIR : "");
    }
}
