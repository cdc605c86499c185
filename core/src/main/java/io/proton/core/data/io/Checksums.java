/*
 * Both ends of a transfer call compute with the same type, chunk size and file offset, and verify
 * recomputes the checksums and compares them byte for byte. Each supported type is selected by its
 * name() string. Each chunk's checksum is fixed-width, and the checksums are concatenated in chunk
 * order.
 */
package io.proton.core.data.io;

import io.proton.common.object.ChecksumType;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

/**
 * Chunk checksums of transferred block data. Chunks lie on the file's grid of chunkSize, so the
 * bytes of a range that starts or ends inside a chunk get the checksum of that part alone, and a
 * sender and a receiver that know the range's file offset cut the data the same way.
 */
public final class Checksums {
  private static final long CRC64_ECMA_POLY = 0xC96C5795D7870F42L;
  /**
   * Lookup table for the byte-at-a-time CRC64: entry i is i run through eight bit-reflected steps
   * (shift right, xor with the polynomial when the dropped bit was 1).
   */
  private static final long[] CRC64_TABLE = new long[256];

  static {
    for (int i = 0; i < 256; i++) {
      long crc = i;
      for (int k = 0; k < 8; k++) {
        crc = (crc & 1) != 0 ? (crc >>> 1) ^ CRC64_ECMA_POLY : crc >>> 1;
      }
      CRC64_TABLE[i] = crc;
    }
  }

  private Checksums() {
  }

  /**
   * Bytes per chunk checksum; the 8-byte and 4-byte CRCs come from longBytes, and MD5 is a 16-byte
   * digest.
   */
  public static int size(ChecksumType type) {
    switch (type.name()) {
      case "CRC32C":
      case "CRC32":
        return 4;
      case "CRC64ECMA":
        return 8;
      case "MD5":
        return 16;
      default:
        throw new IllegalArgumentException("Unsupported checksum type " + type);
    }
  }

  /**
   * Checksums of data[off, off + len), which begins at fileOff in the file, one per chunk touched.
   */
  public static byte[] compute(ChecksumType type, int chunkSize, long fileOff, byte[] data, int off, int len) {
    int size = size(type);
    // With chunkSize 512, fileOff 1000 and len 100, the range touches chunks 1 and 2, giving two
    // checksums over 24 and 76 bytes.
    int chunks = chunks(chunkSize, fileOff, len);
    byte[] out = new byte[chunks * size];
    int pos = off;
    int end = off + len;
    long filePos = fileOff;
    for (int i = 0; i < chunks; i++) {
      // Stops at the next chunk boundary in the file or at the data's end, whichever comes first;
      // only the first and last pieces can be partial.
      int n = (int) Math.min(end - pos, chunkSize - filePos % chunkSize);
      System.arraycopy(checksum(type, data, pos, n), 0, out, i * size, size);
      pos += n;
      filePos += n;
    }
    return out;
  }

  public static void verify(ChecksumType type, int chunkSize, long fileOff, byte[] data, byte[] expected)
      throws IOException {
    byte[] actual = compute(type, chunkSize, fileOff, data, 0, data.length);
    if (!Arrays.equals(actual, expected)) {
      throw new IOException(String.format("Checksum mismatch of %s bytes at file offset %s", data.length, fileOff));
    }
  }

  private static int chunks(int chunkSize, long fileOff, int len) {
    // Empty data touches no chunk, so its checksum array is empty.
    if (len == 0) {
      return 0;
    }
    long first = fileOff / chunkSize;
    long last = (fileOff + len - 1) / chunkSize;
    return (int) (last - first + 1);
  }

  private static byte[] checksum(ChecksumType type, byte[] data, int off, int len) {
    switch (type.name()) {
      case "CRC32C":
        return crc(new CRC32C(), data, off, len);
      case "CRC32":
        return crc(new CRC32(), data, off, len);
      case "CRC64ECMA":
        // Starts from all ones and inverts at the end; the & 0xFF undoes the sign extension of a
        // negative byte before it indexes the table.
        long crc = ~0L;
        for (int i = off; i < off + len; i++) {
          crc = CRC64_TABLE[(int) ((crc ^ data[i]) & 0xFF)] ^ (crc >>> 8);
        }
        return longBytes(~crc, 8);
      case "MD5":
        try {
          // A new digest per chunk, since each chunk is hashed on its own.
          MessageDigest md5 = MessageDigest.getInstance("MD5");
          md5.update(data, off, len);
          return md5.digest();
        } catch (NoSuchAlgorithmException e) {
          throw new IllegalStateException(e);
        }
      default:
        throw new IllegalArgumentException("Unsupported checksum type " + type);
    }
  }

  private static byte[] crc(Checksum c, byte[] data, int off, int len) {
    c.update(data, off, len);
    return longBytes(c.getValue(), 4);
  }

  private static byte[] longBytes(long v, int n) {
    byte[] b = new byte[n];
    // Big-endian: the low n bytes of v, with the most significant byte first.
    for (int i = n - 1; i >= 0; i--) {
      b[i] = (byte) v;
      v >>>= 8;
    }
    return b;
  }
}
