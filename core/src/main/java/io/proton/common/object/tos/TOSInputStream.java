/*
 * Wraps the body of one ranged GET so each read advances a position counter from startOff. On
 * close, that position decides between draining the rest and dropping the response. Reads and
 * available fail once closed, and a second close does nothing.
 */
package io.proton.common.object.tos;

import io.proton.shaded.com.volcengine.tos.model.object.GetObjectV2Output;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The content of one ranged read, [startOff, endOff] with endOff inclusive. On close, a rest of at
 * most maxDrainByteSize bytes is read off so the connection can be reused; a longer rest drops the
 * response instead.
 */
public class TOSInputStream extends InputStream {
    private static final Logger LOG = LoggerFactory.getLogger(TOSInputStream.class);

    private final GetObjectV2Output output;
    private final InputStream content;
    private final long startOff;
    private final long endOff;
    private final long maxDrainByteSize;
    /**
     * Object offset of the next unread byte; it starts at startOff and grows only by the bytes
     * actually returned.
     */
    private long pos;
    private boolean closed = false;

    public TOSInputStream(GetObjectV2Output output, long startOff, long endOff, long maxDrainByteSize) {
        this.output = output;
        this.content = output.getContent();
        this.startOff = startOff;
        this.endOff = endOff;
        this.maxDrainByteSize = maxDrainByteSize;
        this.pos = startOff;
    }

    @Override
    public int read() throws IOException {
        checkNotClosed();
        int b = content.read();
        if (b >= 0) {
            pos++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkNotClosed();
        int n = content.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        checkNotClosed();
        return content.available();
    }

    private void checkNotClosed() throws IOException {
        if (closed) {
            throw new IOException("The stream is closed.");
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before draining, so a failure while draining still leaves the stream closed.
        closed = true;
        // Bytes still due from the inclusive range; e.g. range [0, 99] with 40 bytes read leaves
        // 99 - 40 + 1 = 60.
        long remaining = endOff - pos + 1;
        if (remaining > maxDrainByteSize) {
            LOG.debug("Drop the response of range [{}, {}] with {} unread bytes", startOff, endOff, remaining);
            // The response is dropped through forceClose rather than being read to its end.
            output.forceClose();
            return;
        }
        try {
            byte[] buf = new byte[8192];
            while (content.read(buf) >= 0) {
                // drained so that the connection can be reused
            }
        } finally {
            // In finally so the content closes even if draining throws.
            content.close();
        }
    }
}
