package io.proton.common.util;

import java.io.File;

/**
 * Local directories for caches, staging and stores default to a named child of one base
 * directory: the system property {@value #BASE_DIR_PROPERTY} if set, else proton under
 * java.io.tmpdir.
 */
public class PathUtils {
    public static final String BASE_DIR_PROPERTY = "proton.local.dir";

    private PathUtils() {
    }

    public static String defaultDir(String name) {
        String base = System.getProperty(BASE_DIR_PROPERTY);
        // A blank property counts as unset. Only the path is built here; no directory is created,
        // e.g. "cache" gives <tmpdir>/proton/cache.
        if (base == null || base.trim().isEmpty()) {
            base = new File(System.getProperty("java.io.tmpdir"), "proton").getPath();
        }
        return new File(base, name).getPath();
    }
}
