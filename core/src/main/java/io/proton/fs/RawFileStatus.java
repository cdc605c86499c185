/*
 * Extends Hadoop's file status with a checksum byte array and an ACL flag, both fixed at
 * construction.
 */
package io.proton.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class RawFileStatus extends FileStatus {

  private final byte[] checksum;

  private final boolean hasAcl;

  public RawFileStatus(long length, boolean isdir, long blockSize, long modificationTime,
                       long accessTime, Path path, String owner, String group, byte[] checksum,
                       Path symlink, boolean hasAcl) {
    // Replication is fixed at 1 and permission is passed as null to the base constructor.
    super(length, isdir, 1, blockSize, modificationTime, accessTime, null, owner, group, symlink,
          path);
    this.checksum = checksum;
    this.hasAcl = hasAcl;
  }

  public byte[] checksum() {
    return checksum;
  }

  public boolean hasAcl() {
    return hasAcl;
  }
}
