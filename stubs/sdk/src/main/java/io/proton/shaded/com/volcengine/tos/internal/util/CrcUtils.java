// Stand-in helper of the TOS SDK stand-in: table-driven CRC-64/ECMA-182 (reflected, as CRC-64/XZ)
// and CRC32C, both continuable from an earlier value, so an append can extend an object's CRC.
package io.proton.shaded.com.volcengine.tos.internal.util;

public final class CrcUtils {
    private static final long[] CRC64_TABLE = table64(0xC96C5795D7870F42L);
    private static final int[] CRC32C_TABLE = table32(0x82F63B78);

    private CrcUtils() {
    }

    /** Continues crc (0 for no earlier bytes) over buf[off, off + len). */
    public static long crc64(long crc, byte[] buf, int off, int len) {
        long c = ~crc;
        for (int i = off; i < off + len; i++) {
            c = CRC64_TABLE[(int) ((c ^ buf[i]) & 0xFF)] ^ (c >>> 8);
        }
        return ~c;
    }

    /** Continues crc (0 for no earlier bytes) over buf[off, off + len). */
    public static int crc32c(int crc, byte[] buf, int off, int len) {
        int c = ~crc;
        for (int i = off; i < off + len; i++) {
            c = CRC32C_TABLE[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    private static long[] table64(long poly) {
        long[] t = new long[256];
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ poly : c >>> 1;
            }
            t[i] = c;
        }
        return t;
    }

    private static int[] table32(int poly) {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ poly : c >>> 1;
            }
            t[i] = c;
        }
        return t;
    }
}
