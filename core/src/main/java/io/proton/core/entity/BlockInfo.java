/*
 * Holds a block's metadata as a value built through the nested Builder: its ID, source, file
 * checksum, start offset in the file, length and locations. Equality and hashing use the ID,
 * offset, length and locations but not the source or checksum, so two blocks differing only in
 * those count as equal.
 */
package io.proton.core.entity;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.org.apache.commons.codec.binary.Hex;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.Objects;

public class BlockInfo {
  private final long blockId;
  private final String src;
  private final byte[] fileChecksum;

  private final long offset;
  private final int numBytes;
  /**
   * Stored by reference as given; neither the constructor nor locations() copies the array.
   */
  private final BlockLocation[] locations;

  private BlockInfo(
      long blockId,
      String src,
      byte[] fileChecksum,
      long offset,
      int numBytes,
      BlockLocation[] locations) {
    this.blockId = blockId;
    this.src = src;
    this.fileChecksum = fileChecksum;
    this.offset = offset;
    this.numBytes = numBytes;
    this.locations = locations;
  }

  /** @return the block ID. */
  public long blockId() {
    return blockId;
  }

  public String src() {
    return src;
  }

  public byte[] fileChecksum() {
    return fileChecksum;
  }

  /** @return the start offset of the block. */
  public long offset() {
    return offset;
  }

  /** @return the length of the block. */
  public int numBytes() {
    return numBytes;
  }

  /** @return the locations of the block. */
  public BlockLocation[] locations() {
    return locations;
  }

  public boolean include(long pos) {
    // Half-open range: with offset 1000 and numBytes 500, positions 1000 and 1499 are inside and
    // 1500 is not.
    return pos >= offset && pos < offset + numBytes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof BlockInfo)) {
      return false;
    }

    BlockInfo that = (BlockInfo) o;

    // deepEquals compares the location arrays element by element, and two null arrays count as
    // equal.
    return Objects.equals(blockId, that.blockId)
        && Objects.equals(offset, that.offset)
        && Objects.equals(numBytes, that.numBytes)
        && Objects.deepEquals(locations, that.locations);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes the locations by content to match deepEquals; a null array hashes to
    // 0.
    return Objects.hash(blockId, offset, numBytes, Arrays.hashCode(locations));
  }

  @Override
  public String toString() {
    // A null checksum prints as null instead of failing in hex encoding, and a null locations
    // array joins to null.
    return MoreObjects.toStringHelper(this)
        .add("blockId", blockId)
        .add("src", src)
        .add("fileChecksum", fileChecksum == null ? null : Hex.encodeHexString(fileChecksum))
        .add("offset", offset)
        .add("numBytes", numBytes)
        .add("locations", StringUtils.join(locations, ","))
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fields left unset stay at zero or null, and build does no checks.
   */
  public static class Builder {
    private long blockId;
    private String src;
    private byte[] fileChecksum;
    private long offset;
    private int numBytes;
    private BlockLocation[] locations;

    public Builder blockId(long blockId) {
      this.blockId = blockId;
      return this;
    }

    public Builder src(String src) {
      this.src = src;
      return this;
    }

    public Builder fileChecksum(byte[] fileChecksum) {
      this.fileChecksum = fileChecksum;
      return this;
    }

    public Builder offset(long offset) {
      this.offset = offset;
      return this;
    }

    public Builder numBytes(int numBytes) {
      this.numBytes = numBytes;
      return this;
    }

    public Builder locations(BlockLocation[] locations) {
      this.locations = locations;
      return this;
    }

    /**
     * Copies field values, so the checksum and locations arrays end up shared with other rather
     * than duplicated.
     */
    public Builder copy(BlockInfo other) {
      this.blockId = other.blockId;
      this.src = other.src;
      this.fileChecksum = other.fileChecksum;
      this.offset = other.offset;
      this.numBytes = other.numBytes;
      this.locations = other.locations;
      return this;
    }

    public BlockInfo build() {
      return new BlockInfo(blockId, src, fileChecksum, offset, numBytes, locations);
    }
  }
}
