/*
 * Buffers an object's bytes into fixed-size staging parts and sends them either as one put or as a
 * multipart upload. write fills currentPart, moves each full part to stagedParts, opens the upload
 * once totalWroteSize reaches the threshold, and from then on hands every staged part to the
 * writer as an asynchronous upload. close stages the last part, waits for all part futures and
 * calls finishUpload, or aborts the upload on any failure. write and close are synchronized, so
 * the part lists are changed under one lock.
 */
package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.request.PutRequest;
import io.proton.common.object.staging.StagingPart;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one object. The data is cut into staging parts of fs.%s.multipart.size; once the written
 * size reaches fs.%s.multipart.threshold a multipart upload starts and each full part is sent
 * through the ObjectWriter while writing goes on. A stream that ends below the threshold sends its
 * data in one put on close. With autoCommit off the upload is always multipart and is left open:
 * close hands key, upload id and parts to {@link #finishUpload}, which a subclass overrides to
 * record them for a later commit.
 */
public class ObjectOutputStream extends OutputStream {
    private static final Logger LOG = LoggerFactory.getLogger(ObjectOutputStream.class);

    private final ObjectWriter writer;
    private final boolean autoCommit;
    private final String key;
    private final long multipartSize;
    private final long multipartThreshold;
    private final List<String> stagingDirs;
    private final int stagingBufferSize;
    private final String storageClass;

    /** Full parts not sent yet, because no multipart upload has started. */
    private final List<StagingPart> stagedParts = new ArrayList<>();
    /**
     * Futures of parts handed to the writer, in part-number order; the list's size also gives the
     * next part number.
     */
    private final List<CompletableFuture<Part>> uploadedParts = new ArrayList<>();
    /**
     * The part being filled; null until the next byte needs a new one.
     */
    private StagingPart currentPart;
    /**
     * Null until the threshold is reached or close needs an upload; once set, every staged part is
     * sent right away.
     */
    private MultipartUpload multipartUpload;
    private long totalWroteSize = 0L;
    private boolean closed = false;

    public ObjectOutputStream(ObjectWriter writer, Conf conf, URI dest, boolean autoCommit) {
        String scheme = dest.getScheme();
        this.writer = writer;
        this.autoCommit = autoCommit;
        this.key = ObjectUtils.uriToKey(dest, false);
        this.multipartSize = conf.get(ConfKeys.MULTIPART_SIZE.format(scheme));
        this.multipartThreshold = conf.get(ConfKeys.MULTIPART_THRESHOLD.format(scheme));
        this.stagingDirs = conf.get(ConfKeys.MULTIPART_STAGING_DIR.format(scheme));
        this.stagingBufferSize = conf.get(ConfKeys.MULTIPART_STAGING_BUFFER_SIZE.format(scheme));
        this.storageClass = conf.get(ConfKeys.OBJECT_STORAGE_CLASS.format(scheme));
        Preconditions.checkArgument(multipartSize > 0, "Multipart size must be positive");
        Preconditions.checkArgument(!stagingDirs.isEmpty(), "No multipart staging dir");
        // The empty key is the bucket root, which cannot hold an object.
        Preconditions.checkArgument(!key.isEmpty(), "Cannot write the root of a bucket");
    }

    public long totalWroteSize() {
        return totalWroteSize;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] buf, int off, int len) throws IOException {
        checkNotClosed();
        Preconditions.checkPositionIndexes(off, off + len, buf.length);
        while (len > 0) {
            if (currentPart == null) {
                currentPart = newStagingPart();
            }
            // Only as many bytes as fit in the current part are taken per round, so every sent
            // part but the last holds exactly multipartSize. For example, with a size of 8 MiB, 6
            // MiB already staged and len of 5 MiB, 2 MiB go here and the other 3 MiB go to a new
            // part in the next round. The cast cannot overflow because n is never more than len.
            int n = (int) Math.min(len, multipartSize - currentPart.size());
            currentPart.write(buf, off, n);
            off += n;
            len -= n;
            totalWroteSize += n;
            if (currentPart.size() == multipartSize) {
                currentPart.complete();
                stagedParts.add(currentPart);
                currentPart = null;
            }
            // Checked after each chunk, so the upload starts in the same write call that crosses
            // the threshold, and the parts staged before it are sent right after.
            if (multipartUpload == null && totalWroteSize >= multipartThreshold) {
                startMultipartUpload();
            }
            if (multipartUpload != null) {
                uploadStagedParts();
            }
        }
    }

    private StagingPart newStagingPart() {
        // Parts are spread over the staging dirs, so several disks share the load.
        String dir = stagingDirs.get(ThreadLocalRandom.current().nextInt(stagingDirs.size()));
        return new StagingPart(dir, stagingBufferSize);
    }

    private void startMultipartUpload() {
        multipartUpload = writer.createMultipartUpload(key, storageClass);
        LOG.debug("Started multipart upload {}", multipartUpload);
    }

    private void uploadStagedParts() {
        for (StagingPart part : stagedParts) {
            // The number is taken before the add, so the first part gets 1, the second 2, and so
            // on.
            uploadedParts.add(writer.uploadPart(multipartUpload, part, uploadedParts.size() + 1));
        }
        stagedParts.clear();
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        // Marked closed before any work, so a close that failed is not run again; a second call
        // returns at once.
        closed = true;
        try {
            if (currentPart != null) {
                currentPart.complete();
                stagedParts.add(currentPart);
                currentPart = null;
            }
            // Below the threshold with autoCommit on, all data goes out in one put and no upload
            // is ever created.
            if (multipartUpload == null && autoCommit) {
                putObject();
                return;
            }
            // With autoCommit off, even a small stream opens an upload, so finishUpload always
            // gets an upload id.
            if (multipartUpload == null) {
                startMultipartUpload();
            }
            uploadStagedParts();
            if (uploadedParts.isEmpty()) {
                // An empty object still needs one part to complete its upload.
                uploadedParts.add(writer.asyncUploadEmptyPart(multipartUpload, 1));
            }
            List<Part> parts = new ArrayList<>();
            for (CompletableFuture<Part> future : uploadedParts) {
                // Blocks until each part is sent; a failed part surfaces as an ExecutionException,
                // which is unwrapped below.
                parts.add(future.get());
            }
            finishUpload(key, multipartUpload.uploadId(), parts);
        } catch (Exception e) {
            // Staged parts were never handed to the writer, so they are dropped here.
            stagedParts.forEach(StagingPart::cleanup);
            if (multipartUpload != null) {
                // The parts already sent would otherwise be kept, and paid for, by the storage.
                MultipartUpload upload = multipartUpload;
                // cancel(false) does not interrupt uploads already running; the abort then drops
                // what the storage kept.
                uploadedParts.forEach(f -> f.cancel(false));
                CommonUtils.runQuietly(
                        () -> writer.abortMultipartUpload(upload.key(), upload.uploadId()));
            }
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while uploading " + key);
            }
            // An IOException from a part upload is rethrown as it is; anything else is wrapped
            // with the key in the message.
            Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            throw cause instanceof IOException ? (IOException) cause
                    : new IOException(String.format("Failed to upload %s: %s", key, cause.getMessage()), cause);
        }
    }

    private void putObject() throws IOException {
        // The parts are copied and the list cleared first, so the catch in close finds no staged
        // parts and does not clean them again. The finally cleans the copies once, however put
        // ends. The provider chains fresh streams over all parts on each call, so a retried put
        // rereads the data from the start.
        List<StagingPart> parts = new ArrayList<>(stagedParts);
        stagedParts.clear();
        try {
            writer.put(PutRequest.builder()
                    .key(key)
                    .streamProvider(() -> new SequenceInputStream(Collections.enumeration(
                            parts.stream().map(StagingPart::newIn).collect(Collectors.<InputStream>toList()))))
                    .contentLength(totalWroteSize)
                    .storageClass(storageClass)
                    .build());
        } finally {
            parts.forEach(StagingPart::cleanup);
        }
    }

    /**
     * Completes the multipart upload. Subclasses that leave the upload open override this.
     */
    protected void finishUpload(String key, String uploadId, List<Part> parts) throws IOException {
        writer.completeUpload(key, uploadId, parts);
    }

    private void checkNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Stream is closed: " + key);
        }
    }
}
