/*
 * Holds one backend file or directory status, built either from a Hadoop status through of() or
 * field by field through the Builder. build() hands the builder to the private constructor, which
 * takes each field as it stands at that moment. Fields never set keep Java defaults: null strings,
 * false, and 0 for numbers. Apart from the builder, the only logic is the conversions: permission
 * to mode, and the wire block size to int.
 */
package io.proton.core.entity;

import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.primitives.Ints;

import org.apache.hadoop.fs.permission.FsPermission;

/**
 * A file or directory as the backend reports it, with the content checksum that keys its cached
 * blocks and the block size and replication of its namespace. src is the full path URI.
 */
public class FileStatus {
  private final String src;
  private final boolean isDir;
  private final int mode;
  private final String owner;
  private final String group;
  private final long accessTime;
  private final long modifiedTime;
  private final long length;
  /**
   * Stored and handed out as the same array reference the builder received.
   */
  private final byte[] checksum;
  /**
   * Kept as int; the builder's blockSize(long) is the only way to set it and rejects larger
   * values.
   */
  private final int blockSize;
  private final int replication;

  /**
   * Fields left unset on the builder arrive here as null, false or 0; nothing is checked, so a
   * caller must set what its readers need.
   */
  private FileStatus(Builder b) {
    this.src = b.src;
    this.isDir = b.isDir;
    this.mode = b.mode;
    this.owner = b.owner;
    this.group = b.group;
    this.accessTime = b.accessTime;
    this.modifiedTime = b.modifiedTime;
    this.length = b.length;
    this.checksum = b.checksum;
    this.blockSize = b.blockSize;
    this.replication = b.replication;
  }

  /**
   * Takes path, type, permission, owner, group, times and length from the Hadoop status, and the
   * checksum, block size and replication given; a missing permission reads as mode 0.
   */
  public static FileStatus of(org.apache.hadoop.fs.FileStatus status, byte[] checksum, int blockSize,
      int replication) {
    FsPermission permission = status.getPermission();
    // The mode is the int value of FsPermission.toShort(), so rwxr-xr-x becomes 0755, that is 493.
    return builder()
        .src(status.getPath().toString())
        .isDir(status.isDirectory())
        .mode(permission == null ? 0 : permission.toShort())
        .owner(status.getOwner())
        .group(status.getGroup())
        .accessTime(status.getAccessTime())
        .modifiedTime(status.getModificationTime())
        .length(status.getLen())
        .checksum(checksum)
        .blockSize(blockSize)
        .replication(replication)
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  public String src() {
    return src;
  }

  public boolean isDir() {
    return isDir;
  }

  public int mode() {
    return mode;
  }

  public String owner() {
    return owner;
  }

  public String group() {
    return group;
  }

  public long accessTime() {
    return accessTime;
  }

  public long modifiedTime() {
    return modifiedTime;
  }

  public long length() {
    return length;
  }

  public byte[] checksum() {
    return checksum;
  }

  public int blockSize() {
    return blockSize;
  }

  public int replication() {
    return replication;
  }

  @Override
  public String toString() {
    // The mode is printed in octal so it reads like a permission: 493 shows as "755". The checksum
    // goes through Bytes.toReadable rather than the array's default string.
    return MoreObjects.toStringHelper(this)
        .add("src", src)
        .add("isDir", isDir)
        .add("mode", Integer.toOctalString(mode))
        .add("owner", owner)
        .add("group", group)
        .add("accessTime", accessTime)
        .add("modifiedTime", modifiedTime)
        .add("length", length)
        .add("checksum", Bytes.toReadable(checksum))
        .add("blockSize", blockSize)
        .add("replication", replication)
        .toString();
  }

  /**
   * Each setter returns the builder for chaining. A setter called twice keeps the last value.
   */
  public static class Builder {
    private String src;
    private boolean isDir;
    private int mode;
    private String owner;
    private String group;
    private long accessTime;
    private long modifiedTime;
    private long length;
    private byte[] checksum;
    private int blockSize;
    private int replication;

    public Builder src(String src) {
      this.src = src;
      return this;
    }

    public Builder isDir(boolean isDir) {
      this.isDir = isDir;
      return this;
    }

    public Builder mode(int mode) {
      this.mode = mode;
      return this;
    }

    public Builder owner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder group(String group) {
      this.group = group;
      return this;
    }

    public Builder accessTime(long accessTime) {
      this.accessTime = accessTime;
      return this;
    }

    public Builder modifiedTime(long modifiedTime) {
      this.modifiedTime = modifiedTime;
      return this;
    }

    public Builder length(long length) {
      this.length = length;
      return this;
    }

    public Builder checksum(byte[] checksum) {
      this.checksum = checksum;
      return this;
    }

    /**
     * Takes the wire's 64-bit value; a block size beyond int range is refused.
     */
    public Builder blockSize(long blockSize) {
      // Ints.checkedCast throws IllegalArgumentException when the value leaves int range. For
      // example, 3000000000 fails, since the largest int is 2147483647.
      this.blockSize = Ints.checkedCast(blockSize);
      return this;
    }

    public Builder replication(int replication) {
      this.replication = replication;
      return this;
    }

    public FileStatus build() {
      return new FileStatus(this);
    }
  }
}
