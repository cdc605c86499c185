/*
 * RPC operations on a data server's cached copy of one block. The block is named by file path,
 * file checksum, block offset in the file and block length. The operations request async caching
 * of a range, evict the block, unpin it, and list its cached ranges.
 */
package io.proton.core.data.client;

import io.proton.common.util.Range;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface DataClient extends Closeable {
    void asyncCacheBlock(String src,
                         byte[] fileChecksum,
                         long offsetInFile,
                         int numBytes,
                         Range range) throws IOException;

    void evictBlock(String src,
                    byte[] fileChecksum,
                    long offsetInFile,
                    int numBytes) throws IOException;

    void unpinBlock(String src,
                    byte[] fileChecksum,
                    long offsetInFile,
                    int numBytes) throws IOException;

    List<Range> cachedRanges(String src,
                             byte[] fileChecksum,
                             long offsetInFile,
                             int numBytes) throws IOException;
}
