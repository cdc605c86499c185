package io.proton.common.object.staging;

import io.proton.common.util.UUIDUtils;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data of one part of an upload, kept until the part is sent. Up to bufferSize bytes stay in
 * memory, so small files never touch the disk; beyond that the part is written to a file in the
 * staging dir. It can be read any number of times, as a retried upload needs.
 */
public class StagingPart {
    private static final Logger LOG = LoggerFactory.getLogger(StagingPart.class);

    private final File file;
    private final int bufferSize;
    private byte[] buffer;
    private OutputStream out;
    private long size = 0L;
    private boolean completed = false;

    public StagingPart(String stagingDir, int bufferSize) {
        Preconditions.checkArgument(bufferSize >= 0, "Staging buffer size must not be negative");
        this.file = new File(stagingDir, String.format("staging-%s.part", UUIDUtils.random()));
        this.bufferSize = bufferSize;
        // The first buffer is at most 4096 bytes and grows on demand, so a large bufferSize costs
        // no memory for small parts.
        this.buffer = new byte[Math.min(bufferSize, 4096)];
    }

    public void write(byte[] b, int off, int len) throws IOException {
        Preconditions.checkState(!completed, "Staging part %s is already completed", this);
        // Memory is used only while everything written so far fits in bufferSize; once spilled,
        // every later write goes to the file, however small.
        if (out == null && size + len <= bufferSize) {
            if (size + len > buffer.length) {
                // Buffer 4096, size 4000, len 200, bufferSize 10000 gives min(10000, max(8192,
                // 4200)) = 8192. The doubling is done in long, and the result never exceeds
                // bufferSize, so the cast is exact.
                byte[] grown = new byte[(int) Math.min(bufferSize, Math.max(buffer.length * 2L, size + len))];
                System.arraycopy(buffer, 0, grown, 0, (int) size);
                buffer = grown;
            }
            System.arraycopy(b, off, buffer, (int) size, len);
        } else {
            if (out == null) {
                // The part outgrows memory: the buffered bytes go first to the staging file.
                Files.createDirectories(file.getParentFile().toPath());
                // BufferedOutputStream rejects a size of 0, hence at least 1 when bufferSize is 0.
                out = new BufferedOutputStream(new FileOutputStream(file), Math.max(bufferSize, 1));
                out.write(buffer, 0, (int) size);
                // Released once copied; from here on newIn reads the file.
                buffer = null;
            }
            out.write(b, off, len);
        }
        size += len;
    }

    /**
     * Ends writing; the part must be completed before it is read.
     */
    public void complete() throws IOException {
        // Repeated calls do nothing, so complete may run more than once.
        if (!completed) {
            completed = true;
            if (out != null) {
                out.close();
            }
        }
    }

    public long size() {
        return size;
    }

    /**
     * A new stream over the whole part; an IO failure is thrown unchecked, as stream providers
     * cannot throw checked exceptions.
     */
    public InputStream newIn() {
        Preconditions.checkState(completed, "Staging part %s is not completed", this);
        // Each call gives a fresh stream from byte 0; the caller closes a file stream.
        if (out == null) {
            return new ByteArrayInputStream(buffer, 0, (int) size);
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Drops the data, in memory and on disk.
     */
    public void cleanup() {
        // Only a spilled part has a file; its stream is closed before the file is deleted.
        if (out != null) {
            try {
                out.close();
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                LOG.warn("Failed to delete the staging file {}", file, e);
            }
        }
        buffer = null;
    }

    @Override
    public String toString() {
        // The file is shown only once the part has spilled to it.
        return MoreObjects.toStringHelper(this)
                .add("file", out == null ? null : file)
                .add("size", size)
                .toString();
    }
}
