package io.proton.fs;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.io.Text;

/**
 * A file's checksum as its backend reports it, carried as a string. Two files compare equal when
 * their backend checksums do.
 */
public class CoreChecksum extends FileChecksum {
  public static final String ALGORITHM_NAME = "CORE-CHECKSUM";

  /**
   * Not final, because readFields fills it in after the no-argument constructor. It stays null
   * until then.
   */
  private String checksum;

  /**
   * For Writable deserialization through readFields.
   */
  public CoreChecksum() {
  }

  public CoreChecksum(String checksum) {
    Preconditions.checkNotNull(checksum, "Checksum cannot be null");
    this.checksum = checksum;
  }

  @Override
  public String getAlgorithmName() {
    return ALGORITHM_NAME;
  }

  @Override
  public int getLength() {
    // This is the UTF-8 byte count, not the character count; a checksum string containing "é" is
    // one byte longer than its length.
    return getBytes().length;
  }

  @Override
  public byte[] getBytes() {
    return checksum.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // Text.writeString writes a variable-length size and then the UTF-8 bytes. readFields must
    // read back in the same format.
    Text.writeString(out, checksum);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    checksum = Text.readString(in);
  }

  @Override
  public String toString() {
    return ALGORITHM_NAME + ":" + checksum;
  }
}
