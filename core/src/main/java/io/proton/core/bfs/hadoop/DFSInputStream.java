/*
 * Adapts a Hadoop FSDataInputStream to the FSInputStream contract: each overridden method forwards
 * its call unchanged, so positions, seeks and end-of-data results come straight from the wrapped
 * stream.
 */
package io.proton.core.bfs.hadoop;

import io.proton.core.bfs.FSInputStream;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * A whole file of a Hadoop backend, read through the Hadoop stream.
 */
public class DFSInputStream extends FSInputStream {
    /**
     * Owned by this stream; close closes it.
     */
    private final FSDataInputStream in;

    public DFSInputStream(FSDataInputStream in) {
        this.in = in;
    }

    @Override
    public long pos() throws IOException {
        return in.getPos();
    }

    @Override
    public void seek(long newPos) throws IOException {
        in.seek(newPos);
    }

    @Override
    public int read(long position, byte[] buf, int off, int len) throws IOException {
        // Hadoop's positional read leaves the stream position unchanged, as the FSInputStream
        // contract requires.
        return in.read(position, buf, off, len);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return in.read(buf, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping moves the Hadoop stream's position, which pos then reports.
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
