/*
 * Wraps a Hadoop input stream so that reads, seeks and skips stay inside one Range of the file;
 * positions are absolute file offsets and a position outside the range reads as end of data.
 */
package io.proton.core.bfs.hadoop;

import io.proton.common.util.Bytes;
import io.proton.common.util.Range;
import io.proton.core.bfs.FSInputStream;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * An input stream limited to a range of the file.
 */
public class RangeDFSInputStream extends FSInputStream {
    private final FSDataInputStream in;
    private final Range range;

    public RangeDFSInputStream(FSDataInputStream in, Range range) {
        this.in = in;
        this.range = range;
    }

    @Override
    public long pos() throws IOException {
        return in.getPos();
    }

    @Override
    public void seek(long newPos) throws IOException {
        // Seeking outside the range fails with IllegalArgumentException.
        Preconditions.checkArgument(range.include(newPos), "Position %s must be in range %s", newPos, range);
        in.seek(newPos);
    }

    @Override
    public int read(long position, byte[] buf, int off, int len) throws IOException {
        Bytes.checkOverflow(buf, off, len);
        if (len == 0) {
            return 0;
        }
        if (!range.include(position)) {
            return -1;
        }
        // Reads are clamped to the bytes left in the range: with range end 100, position 95 and
        // len 10, toRead is 5. The cast is safe because the result never exceeds len.
        int toRead = (int) Math.min(range.end() - position, len);
        return in.read(position, buf, off, toRead);
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        if (read(buf, 0, buf.length) < 0) {
            return -1;
        }
        // Masking maps the signed byte to 0 to 255, so it cannot be confused with the -1 end
        // marker.
        return buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        Bytes.checkOverflow(buf, off, len);
        if (len == 0) {
            return 0;
        }
        if (!range.include(pos())) {
            return -1;
        }
        int toRead = (int) Math.min(range.end() - pos(), len);
        return in.read(buf, off, toRead);
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping stops at the range end.
        long toSkip = Math.min(range.end() - pos(), n);
        // With range end 100 and position 90, a request to skip 50 skips at most 10.
        return in.skip(toSkip);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
