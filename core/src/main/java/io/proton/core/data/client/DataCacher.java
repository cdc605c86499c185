/*
 * Client-side helper for a data server's block cache. asyncCache submits fire-and-forget cache
 * requests to a small thread pool, and cachedRanges asks the server which ranges of a block are
 * cached. Both reach the server through DataClientGroup, at the endpoint's host but on the
 * configured IPC port. Answers for fully cached blocks are kept in a Caffeine cache bounded by
 * size and age and keyed by path, block offset and file checksum. After close, asyncCache silently
 * does nothing while cachedRanges throws.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Bytes;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.core.entity.CachedRanges;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Cache;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCacher implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(DataCacher.class);
    /**
     * Holds only answers that cover the whole block; entries expire a configured number of
     * milliseconds after they are written.
     */
    private final Cache<Key, CachedRanges> rangesCache;
    private final DataClientGroup clientGroup;
    private final int ipcPort;
    private final AtomicBoolean closed;
    private final ExecutorService cachePool;

    public DataCacher(Conf conf) {
        this.rangesCache = Caffeine.newBuilder()
                .maximumSize(conf.get(ConfKeys.CLIENT_DATA_CACHE_SIZE_FOR_CACHED_RANGES))
                .expireAfterWrite(conf.get(ConfKeys.CLIENT_DATA_EXPIRE_TIME_FOR_CACHED_RANGES), TimeUnit.MILLISECONDS)
                .build();
        this.clientGroup = new DataClientGroup(conf);
        this.ipcPort = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
        this.closed = new AtomicBoolean(false);
        // One core thread handles requests, and more threads up to the configured maximum start
        // only once the 2048-slot queue is full. Beyond that, submits are rejected and the request
        // is dropped. Idle extra threads end after 10 seconds.
        this.cachePool = new ThreadPoolExecutor(
                1,
                conf.get(ConfKeys.CLIENT_DATA_ASYNC_CACHE_THREADS),
                10,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(2048),
                ThreadPools.newDaemonThreadFactory("block-async-cache"));
    }

    public void asyncCache(String src, byte[] fileChecksum, long offsetInFile, int numBytes, Range range, Endpoint endpoint) {
        if (closed.get()) {
            return;
        }

        // A negative offset or an empty range is dropped without sending a request.
        if (range.off() < 0 || range.len() <= 0) {
            return;
        }

        try {
            cachePool.submit(() -> {
                try {
                    // The endpoint's own port is replaced by ipcPort. Failures are only logged at
                    // debug level, so callers never learn that a cache request failed.
                    clientGroup
                            .getClient(
                                    Endpoint.of(
                                            endpoint.host(),
                                            ipcPort))
                            .asyncCacheBlock(
                                    src,
                                    fileChecksum,
                                    offsetInFile,
                                    numBytes,
                                    range);
                } catch (IOException e1) {
                    LOG.debug("Failed to async cache src:{} at range:{}",
                            src,
                            range);
                }
            });
        } catch (RejectedExecutionException e) {
            // A full pool drops the request, so caching stays best effort.
            LOG.debug("Too many async cache requests");
        } catch (Throwable e) {
            // Any other submit failure is swallowed as well, so asyncCache never throws.
            LOG.debug("Failed to submit async cache task");
        }
    }

    public CachedRanges cachedRanges(String src, byte[] fileChecksum, long offsetInFile, int numBytes, Endpoint endpoint) {
        if (closed.get()) {
            // Unlike asyncCache, a closed cacher throws here.
            throw new RuntimeException("The DataCacher is closed already.");
        }

        // The key leaves out numBytes and the endpoint, so a hit is returned whichever server the
        // caller named.
        Key key = new Key(src, offsetInFile, fileChecksum);
        CachedRanges ranges = rangesCache.getIfPresent(key);
        if (ranges != null) {
            return ranges;
        }

        try {
            ranges = CachedRanges.of(
                    clientGroup
                            .getClient(
                                    Endpoint.of(
                                            endpoint.host(),
                                            ipcPort))
                            .cachedRanges(
                                    src,
                                    fileChecksum,
                                    offsetInFile,
                                    numBytes));
        } catch (IOException e) {
            LOG.info("Failed to get cached ranges from DataServer: [{}:{}].", endpoint.host(), ipcPort, e);
            // An RPC failure is reported as an empty CachedRanges rather than an exception, and
            // that empty answer is not cached.
            return CachedRanges.of();
        }

        // Only cache ranges for full cached block
        if (ranges.cachedLen() == numBytes) {
            rangesCache.put(key, ranges);
        }

        return ranges;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // The pool gets one second to finish. The client group is closed on every call,
            // including a repeated close.
            ThreadPools.shutdown(cachePool, 1, TimeUnit.SECONDS);
        }

        CommonUtils.runQuietly(clientGroup::close);
    }

    /**
     * The checksum is compared by content through Bytes.equals and Arrays.hashCode, so equal
     * arrays from different calls match. The array is stored without a copy, so changing it after
     * use breaks lookups.
     */
    private class Key {
        private final String src;
        private final long blockOffset;
        private final byte[] checksum;

        private Key(String src, long blockOffset, byte[] checksum) {
            this.src = src;
            this.blockOffset = blockOffset;
            this.checksum = checksum;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) {
                return false;
            }

            if (this == other) {
                return true;
            }

            Key that = (Key) other;
            return Objects.equals(src, that.src) &&
                    Objects.equals(blockOffset, that.blockOffset) &&
                    Bytes.equals(checksum, that.checksum);
        }

        @Override
        public int hashCode() {
            return Objects.hash(src, blockOffset, Arrays.hashCode(checksum));
        }
    }
}
