package io.proton.common.util;

/**
 * Reads settings from the process environment.
 */
public class ParseUtils {
    private ParseUtils() {
    }

    /**
     * The variable's value, or null when it is not set.
     */
    public static String envAsString(String name) {
        // A null name gives null instead of the NullPointerException that System.getenv throws.
        return name == null ? null : System.getenv(name);
    }
}
