package io.proton.common.object.exceptions;

import io.proton.common.util.Bytes;

import java.io.IOException;

/**
 * The object changed since its checksum was taken: the read found another checksum than the one
 * expected, so the data must not be used.
 */
public class ChecksumMismatchException extends IOException {
    /**
     * Both checksums go into the message, so the log shows the two values side by side.
     */
    public ChecksumMismatchException(byte[] expected, byte[] actual) {
        super(String.format("Checksum mismatch, expected: %s, actual: %s",
                Bytes.toReadable(expected), Bytes.toReadable(actual)));
    }
}
