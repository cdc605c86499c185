package io.proton.core.data.client;

import io.proton.common.util.Bytes;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.FSInputStream;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the requested span of a block straight from the backend file system, with no data server
 * in between; the last reader a chain falls back to.
 */
public class RawBlockReader implements BlockReader {
    private final ReadBlockRequest request;
    private final BackendFS bfs;
    private final int endOff;

    private FSInputStream in;
    private int readOff;

    public RawBlockReader(ReadBlockRequest request, BackendFS bfs) {
        this.request = request;
        this.bfs = bfs;
        this.readOff = request.offsetInBlock();
        // endOff is exclusive and relative to the block: offset 10 and length 20 read block bytes
        // 10 through 29.
        this.endOff = request.offsetInBlock() + request.length();
    }

    /**
     * Opens the backend file on the span's range in the file, e.g. block at 4096 with offset 10
     * and length 20 opens the range (4106, 20).
     */
    @Override
    public void initialize() throws IOException {
        Range range = Range.of(request.offsetInFile() + request.offsetInBlock(), request.length());
        in = bfs.open(request.src(), request.fileChecksum(), range);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        checkInitialized();
        Bytes.checkOverflow(buf, off, len);
        // Checked before len, so a zero-length read at the end of the span returns -1, not 0.
        if (readOff >= endOff) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        // Capped at the span's end, so the stream is never read past the requested range.
        int read = in.read(buf, off, Math.min(len, endOff - readOff));
        // The backend file is shorter than its block layout says, e.g. it changed after the
        // layout was taken.
        if (read < 0) {
            throw new EOFException(String.format("Unexpected end of %s at offset %s in block",
                    request.src(), readOff));
        }
        readOff += read;
        return read;
    }

    @Override
    public int skip(int n) throws IOException {
        checkInitialized();
        int toSkip = Math.min(n, endOff - readOff);
        if (toSkip <= 0) {
            return 0;
        }
        // The stream may skip fewer bytes than asked, even none; pos() moves only by what was
        // skipped.
        int skipped = (int) in.skip(toSkip);
        readOff += skipped;
        return skipped;
    }

    @Override
    public int pos() {
        return readOff;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing; after close, reads and skips fail the state check because
        // in is null.
        if (in != null) {
            in.close();
            in = null;
        }
    }

    private void checkInitialized() {
        Preconditions.checkState(in != null, "RawBlockReader is not initialized or closed.");
    }
}
