package io.proton.fs.utils;

import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.fs.CoreFileStatus;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Turns the meta client's file statuses and blocks into the types Hadoop callers expect.
 */
public final class ClientUtils {

  private ClientUtils() {
  }

  public static CoreFileStatus hadoopFileStatus(Meta metaClient, Path path) throws IOException {
    // The full string form of the path, including any scheme, is sent to the meta client.
    return toHadoopFileStatus(metaClient.getFileStatus(path.toString()));
  }

  /**
   * A mode of 0 means the backend gave no permission, and Hadoop's default for files or
   * directories applies.
   */
  public static CoreFileStatus toHadoopFileStatus(FileStatus s) {
    // The cast keeps only the low 16 bits of the mode.
    FsPermission permission = s.mode() == 0 ? null : new FsPermission((short) s.mode());
    return new CoreFileStatus(s.length(), s.isDir(), s.replication(), s.blockSize(),
        s.modifiedTime(), s.accessTime(), permission, s.owner(), s.group(), new Path(s.src()),
        s.checksum());
  }

  /**
   * One Hadoop location per block, naming the data servers that may cache it as host:port; a
   * block no server is assigned to gets a location with no hosts.
   */
  public static org.apache.hadoop.fs.BlockLocation[] toBlockLocation(List<BlockInfo> blocks) {
    // There is one entry per block, in the same order as the input list.
    org.apache.hadoop.fs.BlockLocation[] result =
        new org.apache.hadoop.fs.BlockLocation[blocks.size()];
    for (int i = 0; i < result.length; i++) {
      BlockInfo blk = blocks.get(i);
      // A null location array is treated like an empty one.
      BlockLocation[] locations = blk.locations() == null ? new BlockLocation[0] : blk.locations();
      String[] names = new String[locations.length];
      String[] hosts = new String[locations.length];
      for (int j = 0; j < locations.length; j++) {
        // Names carry host:port, such as "h1:9000", while hosts carry only "h1".
        names[j] = locations[j].host() + ":" + locations[j].port();
        hosts[j] = locations[j].host();
      }
      result[i] = new org.apache.hadoop.fs.BlockLocation(names, hosts, blk.offset(),
          blk.numBytes());
    }
    return result;
  }
}
