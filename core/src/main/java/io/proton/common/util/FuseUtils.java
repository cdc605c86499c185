package io.proton.common.util;

/**
 * Tells whether this client runs under a FUSE mount, where a new file must be visible as soon as
 * it is created. The mount sets the system property {@value #FUSE_ENABLED_PROPERTY} or the
 * environment variable {@value #FUSE_ENABLED_ENV} to true.
 */
public class FuseUtils {
    public static final String FUSE_ENABLED_PROPERTY = "proton.fuse.enabled";
    public static final String FUSE_ENABLED_ENV = "PROTON_FUSE_ENABLED";

    private FuseUtils() {
    }

    public static boolean fuseEnabled() {
        // The system property wins over the environment variable, even when the property is set to
        // false.
        String v = System.getProperty(FUSE_ENABLED_PROPERTY);
        if (v == null) {
            v = ParseUtils.envAsString(FUSE_ENABLED_ENV);
        }
        // Any value other than true, in any case, means disabled.
        return v != null && Boolean.parseBoolean(v.trim());
    }
}
