package io.proton.common.util;

import java.util.UUID;

/**
 * Random identifiers for request ids and temporary names.
 */
public class UUIDUtils {
    private UUIDUtils() {
    }

    /**
     * A random UUID as 32 hex characters without dashes.
     */
    public static String random() {
        // A UUID string has four dashes; removing them leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
