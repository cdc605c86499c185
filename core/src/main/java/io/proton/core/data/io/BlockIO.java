package io.proton.core.data.io;

import io.proton.cache.CacheStat;
import io.proton.common.util.Range;
import io.proton.core.error.DataException;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Storage of block data keyed by BlockKey, with read, write and cache control.
 */
public interface BlockIO extends Closeable {
  /**
   * Open the data of a specified block for read.
   *
   * @param key key of the block for read.
   * @param offset offset in the block.
   * @param length expected data length to read
   * @return a {@code PacketReader} to read from
   */
  PacketReader readAt(BlockKey key, long offset, long length) throws DataException;

  /**
   * Open a block for write with the given block metadata.
   *
   * @param key key of the block for write.
   * @param sink whether the data should sink to remote storage.
   * @return a {@code PacketWriter} to write in.
   * @throws IOException if failing to open the block for write
   */
  PacketWriter writeBlock(BlockKey key, boolean sink) throws IOException;

  /**
   * Reports cache usage for this store.
   */
  CacheStat cacheStat();

  /**
   * Loads the given range of a block into cache; blocking selects whether the call waits.
   */
  void cacheBlock(BlockKey key, Range range, boolean blocking);

  void evictBlock(BlockKey key);

  void unpin(BlockKey key);

  /**
   * Ranges of the block currently held in cache.
   */
  List<Range> cachedRanges(BlockKey key);
}
