package io.proton.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte array helpers: UTF-8 text, big-endian numbers, readable hex and bounds checks.
 */
public class Bytes {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Bytes() {
    }

    public static byte[] toBytes(String s) {
        // Null gives null.
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Eight bytes, most significant first.
     */
    public static byte[] toBytes(long v) {
        // Example: 258 gives 00 00 00 00 00 00 01 02; each step keeps only the low eight bits of
        // v.
        byte[] b = new byte[Long.BYTES];
        for (int i = b.length - 1; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    public static String toString(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex of the bytes, for logs and toString; null reads as "null".
     */
    public static String toReadable(byte[] b) {
        if (b == null) {
            return "null";
        }
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The mask drops the sign bits that >> copies into a negative byte, so (byte) 0xAB
            // still gives "ab".
            out[2 * i] = HEX[(b[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[b[i] & 0xF];
        }
        return new String(out);
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Checks the InputStream.read(buf, off, len) contract: a null buffer throws
     * NullPointerException, and a window outside the buffer throws IndexOutOfBoundsException.
     */
    public static void checkOverflow(byte[] buf, int off, int len) {
        if (buf == null) {
            throw new NullPointerException("Buffer cannot be null");
        }
        // Written as len > length - off so that off + len cannot overflow int. off equal to the
        // length with len 0 passes.
        if (off < 0 || len < 0 || len > buf.length - off) {
            throw new IndexOutOfBoundsException(
                    String.format("Offset %d and length %d out of buffer of length %d",
                            off, len, buf.length));
        }
    }
}
