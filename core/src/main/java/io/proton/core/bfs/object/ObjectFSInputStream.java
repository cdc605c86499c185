package io.proton.core.bfs.object;

import io.proton.core.bfs.FSInputStream;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * The backend input stream of an object file, over the RawFileSystem's stream of it.
 */
public class ObjectFSInputStream extends FSInputStream {
    private final FSDataInputStream in;

    public ObjectFSInputStream(FSDataInputStream in) {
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
