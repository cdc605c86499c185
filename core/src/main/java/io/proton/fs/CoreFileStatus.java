package io.proton.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * A Hadoop file status that also carries the checksum its backend reports for the file, which
 * CoreFileSystem hands out as the file's checksum.
 */
public class CoreFileStatus extends FileStatus {

  /**
   * The array is kept and returned without copying, so every caller shares the same bytes.
   */
  private final byte[] checksum;

  public CoreFileStatus(long length, boolean isdir, int replication, long blockSize,
                        long modificationTime, long accessTime, FsPermission permission,
                        String owner, String group, Path path, byte[] checksum) {
    super(length, isdir, replication, blockSize, modificationTime, accessTime, permission, owner,
          group, path);
    this.checksum = checksum;
  }

  public byte[] checksum() {
    return checksum;
  }
}
