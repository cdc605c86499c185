package io.proton.core.data.client;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the span of one block that a {@link ReadBlockRequest} names, from a data server's cache or
 * from the backend. Offsets are relative to the block's start.
 */
public interface BlockReader extends Closeable {

    /**
     * Opens what the reader reads from; called once, before any read or skip.
     */
    void initialize() throws IOException;

    /**
     * Reads up to len bytes into buf at off.
     *
     * @return the bytes read, or -1 when the requested span has been read
     */
    int read(byte[] buf, int off, int len) throws IOException;

    /**
     * Skips up to n bytes, never past the end of the requested span.
     *
     * @return the bytes skipped
     */
    int skip(int n) throws IOException;

    /**
     * Returns the offset in the block of the next byte to read.
     */
    int pos();
}
