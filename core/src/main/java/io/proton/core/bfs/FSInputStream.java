package io.proton.core.bfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A backend file's input stream: sequential reads from the current position, seeks, and
 * positional reads that leave the position unchanged.
 */
public abstract class FSInputStream extends InputStream {

    /**
     * Returns the offset in the file of the next byte a sequential read returns.
     */
    public abstract long pos() throws IOException;

    /**
     * Moves the position to newPos, an offset in the file.
     */
    public abstract void seek(long newPos) throws IOException;

    /**
     * Reads up to len bytes from position without moving the stream position.
     *
     * @return the bytes read, or -1 at the end of the readable data
     */
    public abstract int read(long position, byte[] buf, int off, int len) throws IOException;
}
