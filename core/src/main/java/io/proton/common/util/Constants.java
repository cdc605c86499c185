package io.proton.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Values shared across modules.
 */
public class Constants {
    /**
     * Placeholder checksum for directories and for files whose store gives no checksum. Kept as
     * UTF-8 text, since file checksums are shown as text (CoreChecksum).
     */
    public static final byte[] MAGIC_CHECKSUM = "proton-magic-checksum".getBytes(StandardCharsets.UTF_8);

    private Constants() {
    }
}
