/*
 * Identifies a block's data by source, file checksum, offset in file and length, and serves as a
 * value key. Equality and hashing compare the checksum array by content, so two keys built from
 * separate but equal arrays match.
 */
package io.proton.core.data.io;

import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;

public class BlockKey {
  private final String src;
  /**
   * Kept by reference as passed to of, so changing the array later changes this key's equals and
   * hashCode.
   */
  private final byte[] fileChecksum;
  private final long offsetInFile;
  private final int numBytes;

  private BlockKey(String src, byte[] fileChecksum, long offsetInFile, int numBytes) {
    this.src = src;
    this.fileChecksum = fileChecksum;
    this.offsetInFile = offsetInFile;
    this.numBytes = numBytes;
  }

  public static BlockKey of(String src, byte[] fileChecksum, long offsetInFile, int numBytes) {
    return new BlockKey(src, fileChecksum, offsetInFile, numBytes);
  }

  public String src() {
    return src;
  }

  public byte[] fileChecksum() {
    return fileChecksum;
  }

  public long offsetInFile() {
    return offsetInFile;
  }

  public int numBytes() {
    return numBytes;
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode keeps hashing consistent with the content comparison in equals; the array
    // object itself would hash by identity.
    return Objects.hash(src, Arrays.hashCode(fileChecksum), offsetInFile, numBytes);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof BlockKey)) {
      return false;
    }

    BlockKey that = (BlockKey) o;
    return Objects.equals(src, that.src)
        && Arrays.equals(fileChecksum, that.fileChecksum)
        && Objects.equals(offsetInFile, that.offsetInFile)
        && Objects.equals(numBytes, that.numBytes);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("src", src)
        .add("fileChecksum", Bytes.toReadable(fileChecksum))
        .add("offsetInFile", offsetInFile)
        .add("numBytes", numBytes)
        .toString();
  }
}
