package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.util.jar.Manifest;

/**
 * Settings from META-INF/MANIFEST.MF of the archive.
 */
public class ArchiveManifest {

    /** true: a date column is a timestamp only when its meta has-time is true. */
    public static final String GEN_DATE_TIME_JAVA = "Gen-Date-Time-Java";

    private final Manifest manifest;

    /**
     * @param manifest null when the archive has none
     */
    public ArchiveManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    /**
     * The Gen-Date-Time-Java attribute, or defaultValue when it is absent.
     */
    public boolean isGenDateTimeJava(boolean defaultValue) {
        String value = manifest == null ? null : manifest.getMainAttributes().getValue(GEN_DATE_TIME_JAVA);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
