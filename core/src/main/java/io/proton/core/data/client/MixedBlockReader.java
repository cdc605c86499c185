/*
 * Reads one requested span of a block by splitting it into consecutive sub-spans, each served by
 * its own reader. Bytes inside a range reported by the cached-range table come from the remote
 * endpoint through the peer pool, and the bytes between them come straight from the backend file
 * system. Each run of backend bytes is counted as it is read and handed to the data cacher for
 * asynchronous caching when the next sub-span opens or the reader closes. initialize must run
 * before read or skip, and close ends use of the reader.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.CachedRanges;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MixedBlockReader implements BlockReader {
    private final Conf conf;
    private final ReadBlockRequest blockRequest;

    private final Endpoint endpoint;
    private final int offsetInBlock; // relative to block
    /**
     * Exclusive end of the requested span, relative to the block, equal to offsetInBlock plus the
     * request length.
     */
    private final int endOff;
    private final ConnPool<Endpoint, Peer> peerPool;
    private final BackendFS bfs;
    private final DataCacher dataCacher;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Set by initialize; read and skip both look up ranges in it, so it must be set first.
     */
    private CachedRanges cachedRanges;

    /**
     * The block-relative span the open reader covers; it is null together with curReader between
     * sub-spans.
     */
    private Range curRange;
    private BlockReader curReader;

    /**
     * Start of the current run of backend-read bytes, where -1 means no run is open; missLen grows
     * only by bytes that read returns during that run.
     */
    private int missPos = -1; // relative to block
    private int missLen;
    private int readPos; // relative to block

    public MixedBlockReader(ReadBlockRequest blockRequest, Endpoint endpoint, Conf conf,
                            ConnPool<Endpoint, Peer> peerPool, BackendFS bfs, DataCacher dataCacher) {
        this.conf = conf;
        this.blockRequest = blockRequest;
        this.endpoint = endpoint;
        this.offsetInBlock = blockRequest.offsetInBlock();
        this.endOff = blockRequest.offsetInBlock() + blockRequest.length();
        this.peerPool = peerPool;
        this.bfs = bfs;
        this.dataCacher = dataCacher;
    }


    @Override
    public void initialize() throws IOException {
        // Loads the cached ranges for the whole block once, then places readPos at the requested
        // start.
        cachedRanges = dataCacher.cachedRanges(blockRequest.src(), blockRequest.fileChecksum(),
                blockRequest.offsetInFile(), blockRequest.numBytes(), endpoint);
        readPos = offsetInBlock;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        checkState();
        Bytes.checkOverflow(buf, off, len);
        // hasMoreData may close the finished sub-span and open the next one, so it runs before the
        // zero-length check; a single read never crosses a sub-span boundary and may return fewer
        // than len bytes.
        if (!hasMoreData()) {
            return -1;
        }

        if (len == 0) {
            return 0;
        }

        int read = curReader.read(buf, off, len);

        if (missPos >= 0) {
            missLen += read;
        }
        readPos += read;

        return read;
    }

    @Override
    public int skip(int n) throws IOException {
        checkState();
        // Clamped to the end of the request, so an oversized n moves readPos no further than
        // endOff.
        int toSkip = Math.min(n, endOff - readPos);
        // With no reader open, moving readPos is enough, because the next read opens whatever
        // sub-span starts there.
        if (curReader == null) { // skip in memory
            readPos += toSkip;
            return toSkip;
        } else {
            if (curRange.end() - readPos > toSkip) {
                int skipped = curReader.skip(toSkip);
                readPos += skipped;
                return skipped;
            } else {
                // The skip reaches or passes the end of this sub-span, so only the bytes up to
                // that end are skipped and that shorter count is returned; the reader is dropped
                // once its position reaches the end, and callers may need to skip again.
                int skipped = curReader.skip((int) (curRange.end() - readPos));
                if (curRange.end() > curReader.pos()) {
                    readPos += skipped;
                } else {
                    curReader.close();
                    curReader = null;
                    curRange = null;
                    readPos += skipped;
                }
                return skipped;
            }
        }
    }

    @Override
    public int pos() {
        checkState();
        return readPos;
    }

    public Endpoint endpoint() {
        return endpoint;
    }

    private boolean hasMoreData() throws IOException {
        if (readPos >= endOff) {
            return  false;
        }

        // Once the current sub-span is fully consumed, its reader is closed before a new one is
        // opened at readPos.
        if (curRange != null && curRange.end() <= readPos) {
            Preconditions.checkNotNull(curRange, "Current reader must be null");
            curReader.close();
            curReader = null;
            curRange = null;
        }

        if ((curRange != null)) {
            return true;
        }
        // now curRange is null, then readPos always should point to the begin of the new range to read.
        openNextRange();

        return true;
    }

    private void openNextRange() throws IOException {
        // Opening a range ends the preceding run of misses, whether a cached range or a skip over
        // one comes next, so that run is submitted for caching once and the tracker is reset.
        if (missPos >=0 && missLen > 0) {
            dataCacher.asyncCache(blockRequest.src(), blockRequest.fileChecksum(),
                    blockRequest.offsetInFile(), blockRequest.numBytes(), Range.of(missPos, missLen), endpoint);
            missPos = -1;
            missLen = 0;
        }
        // Example: request [0,100) with one cached range [40,80); at readPos 0 there is no cached
        // range, so a backend span [0,40) opens; at 40 the miss (0,40) is submitted and a remote
        // span [40,80) opens; at 80 a backend span [80,100) opens.
        Range range = cachedRanges.cachedRange(readPos);
        if (range != null) {
            // (offsetInBlock + length) might be greater than cachedRange.end(). adjust here.
            int readLen = (int) (Math.min(range.end(), endOff) - readPos);
            curRange = Range.of(readPos, readLen); // relative to block

            // Cached bytes are fetched from the endpoint over a connection from the peer pool.
            curReader = new RemoteBlockReader(request(curRange), endpoint, conf, peerPool);
        } else {
            Range nextCachedRange = cachedRanges.nextCachedRange(readPos);
            int readLen;
            // A backend span stops where the next cached range begins, or at endOff when nothing
            // further is cached.
            if (nextCachedRange == null) { // read until blockRequest.length()
                readLen = endOff - readPos;
            } else {
                readLen = (int) (Math.min(nextCachedRange.off(), endOff) - readPos);
            }
            curRange = Range.of(readPos, readLen); // relative to block
            curReader = new RawBlockReader(request(curRange), bfs);

            // A new miss run starts here; read adds to missLen as the backend returns bytes.
            missPos = readPos; // miss range start
            missLen = 0;
        }

        // Each new sub-span reader is initialized before it is used.
        curReader.initialize();
    }

    // the range is relative to the block
    private ReadBlockRequest request(Range range) {
        // Keeps the block identity of the original request and replaces only offset and length;
        // the casts hold because every sub-span lies inside [offsetInBlock, endOff].
        return ReadBlockRequest.of(blockRequest.src(), blockRequest.fileChecksum(),
                blockRequest.offsetInFile(), blockRequest.numBytes(),
                (int) range.off(), (int) range.len());
    }

    @Override
    public void close() throws IOException {
        // Only the first call does any work, so close can safely be repeated.
        if (closed.getAndSet(true)) {
            return;
        }
        if (curReader != null) {
            curReader.close();
        }

        // A miss run still open at close is submitted here, because openNextRange will not run
        // again to flush it.
        if (missPos >=0 && missLen > 0) {
            dataCacher.asyncCache(blockRequest.src(), blockRequest.fileChecksum(),
                    blockRequest.offsetInFile(), blockRequest.numBytes(), Range.of(missPos, missLen), endpoint);
        }
    }

    protected void checkState() {
        // Guava's checkState throws IllegalStateException once close has run.
        Preconditions.checkState(!closed.get(), "MixedBlockReader is closed.");
    }
}
