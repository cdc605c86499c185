/*
 * Serves block reads straight from the backend file system with no caching. readAt checks the
 * requested range, maps it from block offsets to file offsets, and hands back a reader whose
 * opener reaches the backend only when called. Writes are refused, and the cache operations do
 * nothing or report empty.
 */
package io.proton.core.data.io.raw;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.io.PacketWriter;
import io.proton.core.error.DataException;
import io.proton.core.util.DataUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class RawBlockIO implements BlockIO {
  private static final String CACHE_STAT_NAME = "NONE";

  private final BackendFSPool bfsPool;
  /**
   * Taken from the data server configuration, unlike chunk size and checksum type, which come from
   * each namespace's backend configuration.
   */
  private final int chunksInPacket;

  public RawBlockIO(BackendFSPool bfsPool, Conf conf) {
    this.bfsPool = bfsPool;
    this.chunksInPacket = conf.get(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET);
  }

  @Override
  public PacketReader readAt(BlockKey key, long offset, long length) throws DataException {
    DataUtils.checkArgument(
        length >= 0 && length <= key.numBytes(),
        "Length %s must be in range [%s, %s]",
        length,
        0,
        key.numBytes());
    // With numBytes 1024 and length 100, offsets 0 through 924 pass.
    DataUtils.checkArgument(
        offset >= 0 && offset + length <= key.numBytes(),
        "Offset %s must be in range [0, %s]",
        offset,
        key.numBytes() - length);

    BackendFS bfs = bfsPool.getOrCreate(key.src());
    Conf nsConf = bfs.conf();

    int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
    ChecksumType checksumType = ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));

    // Shifts the block-relative offset into the file: offsetInFile 4096, offset 100 and length 50
    // give a range starting at 4196 with length 50.
    Range rangeInFile = Range.of(offset + key.offsetInFile(), length);

    // The opener asks the backend for the range aligned to chunkSize, while the reader also
    // receives the exact range.
    return new RawPacketReader(
        () -> bfs.open(key.src(), key.fileChecksum(), rangeInFile.alignTo(chunkSize)),
        rangeInFile,
        chunkSize,
        chunksInPacket,
        checksumType);
  }

  @Override
  public PacketWriter writeBlock(BlockKey key, boolean sink) {
    throw new UnsupportedOperationException("Write is not supported.");
  }

  @Override
  public CacheStat cacheStat() {
    return new CacheStat(CACHE_STAT_NAME, 0L, 0L);
  }

  @Override
  public void cacheBlock(BlockKey key, Range range, boolean blocking) {}

  @Override
  public void evictBlock(BlockKey key) {}

  @Override
  public void unpin(BlockKey key) {}

  @Override
  public List<Range> cachedRanges(BlockKey key) {
    return Collections.emptyList();
  }

  @Override
  public void close() throws IOException {}
}
