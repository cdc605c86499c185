/*
 * Wraps an ObjectStorage for writes, and most methods pass straight through to it. Multipart part
 * uploads run asynchronously on uploadPool. When the adjuster supports dynamic throughput, a
 * ResizableSemaphore caps how many part uploads run at once. A single-thread scheduler then calls
 * adjuster.adjustPermits at a fixed rate to resize that cap from the size and delay samples each
 * upload records. The calling thread takes a permit before submitting, and the pool thread returns
 * it when the upload finishes. close only stops the scheduler; closeStorage closes the storage.
 */
package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.PutRequest;
import io.proton.common.object.staging.StagingPart;
import io.proton.common.object.throughput.ThroughputAdjusterFactory;
import io.proton.common.object.throughput.UploadThroughputAdjuster;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectWriter implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(ObjectWriter.class);
    private final ObjectStorage storage;
    private final ExecutorService uploadPool;
    private final AtomicInteger inFlights = new AtomicInteger(0);
    private final ResizableSemaphore semaphore;
    private final UploadThroughputAdjuster adjuster;
    /**
     * Created only when dynamic throughput is supported; otherwise it stays null, which close
     * checks.
     */
    private ScheduledExecutorService scheduler;

    public ObjectWriter(ObjectStorage storage, ExecutorService uploadPool) {
        String scheme = storage.scheme();
        Conf conf = storage.conf();
        this.storage = storage;
        this.uploadPool = uploadPool;
        // The initial number of concurrent part uploads comes from a scheme-specific configuration
        // key.
        this.semaphore = new ResizableSemaphore(conf.get(ConfKeys.INIT_PARALLELISM_UPLOAD_PARTS.format(scheme)));

        // The cast requires uploadPool to be a ThreadPoolExecutor, or construction fails with
        // ClassCastException. Its maximum pool size is passed to the factory.
        adjuster = ThroughputAdjusterFactory.create(conf, scheme, ((ThreadPoolExecutor) uploadPool).getMaximumPoolSize());
        if (adjuster.supportDynThroughput()) {
            scheduler = ThreadPools.newScheduleWorkerPool("throughput-adjuster", 1);
            Integer interval = conf.get(ConfKeys.DYNAMIC_THROUGHPUT_ADJUSTMENT_INTERVAL.format(scheme));
            // The first adjustment runs one interval after construction, then every interval
            // milliseconds, until close shuts the scheduler down.
            scheduler.scheduleAtFixedRate(
                    () -> adjuster.adjustPermits(semaphore),
                    interval,
                    interval,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    public BucketInfo bucket() {
        return storage.bucket();
    }

    public byte[] put(PutRequest request) throws ObjectStorageException {
        return storage.put(request);
    }

    public MultipartUpload createMultipartUpload(String key, String storageClass) {
        return storage.createMultipartUpload(key, storageClass);
    }

    /**
     * The permit is taken on the caller's thread before submitting, so callers block once the cap
     * is reached instead of queueing unbounded work. The staging part is cleaned up after both
     * success and failure. A failure is logged but still completes the returned future
     * exceptionally.
     */
    public CompletableFuture<Part> uploadPart(MultipartUpload multipartUpload, StagingPart stagingPart, int partNum) {
        Preconditions.checkNotNull(multipartUpload, "Multipart upload is not initialized.");
        acquireWritePermits();

        return CompletableFuture.supplyAsync(
                        () -> innerUploadPart(multipartUpload, stagingPart, partNum),
                        uploadPool
                )
                .whenComplete((part, err) -> {
                    stagingPart.cleanup();
                    if (err != null) {
                        LOG.error("Failed to upload part, multipartUpload: {}, partNum: {}, stagingPart: {}", multipartUpload, partNum, stagingPart, err);
                    }
                });
    }

    /**
     * Without dynamic throughput no permit is taken, and concurrency is bounded only by the pool.
     * On interrupt the flag is restored and the wait is turned into an unchecked exception.
     */
    private void acquireWritePermits() {
        if (adjuster.supportDynThroughput()) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * inFlights counts uploads currently running on pool threads and is read here only for the
     * debug log.
     */
    private Part innerUploadPart(MultipartUpload multipartUpload, StagingPart stagingPart, int partNum) {
        inFlights.incrementAndGet();
        if (adjuster.supportDynThroughput()) {
            final int maxFlights = semaphore.getMaxPermits();
            LOG.debug("Starting new flight request, inFlights: {}, maxFlights: {}", inFlights.get(), maxFlights);
        }
        try {
            // The data is passed as a stream provider rather than an open stream, so the storage
            // opens the staged data when it needs it.
            PutDataResult<Part> result = storage.uploadPart(multipartUpload.key(),
                    multipartUpload.uploadId(), partNum, stagingPart::newIn, stagingPart.size());
            // Only successful uploads are traced, because an exception from uploadPart skips this
            // line.
            adjuster.trace(stagingPart.size(), result.delay());

            return result.result();
        } finally {
            inFlights.decrementAndGet();
            // This uses the same condition as acquireWritePermits, so each permit taken is
            // returned exactly once; the two checks must stay in step.
            if (adjuster.supportDynThroughput()) {
                semaphore.release();
            }
        }
    }

    /**
     * Empty parts skip the semaphore and the adjuster trace, so they neither wait for a permit nor
     * affect the throughput samples.
     */
    public CompletableFuture<Part> asyncUploadEmptyPart(MultipartUpload multipartUpload, int partNum) {
        return CompletableFuture.supplyAsync(
                        () -> storage.uploadPart(multipartUpload.key(), multipartUpload.uploadId(), partNum, () -> new ByteArrayInputStream(new byte[]{}), 0).result(),
                        uploadPool)
                .whenComplete((part, err) -> {
                    if (err != null) {
                        LOG.error("Failed to upload empty part, multipartUpload: {}, partNum: {}", multipartUpload, partNum, err);
                    }
                });
    }

    public byte[] completeUpload(String key, String uploadId, List<Part> uploadParts) {
        return storage.completeUpload(key, uploadId, uploadParts);
    }

    public void abortMultipartUpload(String key, String uploadId) {
        storage.abortMultipartUpload(key, uploadId);
    }

    public void putTags(String key, Map<String, String> tags) {
        storage.putTags(key, tags);
    }

    @Override
    public void close() throws IOException {
        // Leaves the storage and uploadPool open; closeStorage closes the storage separately.
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    public void closeStorage() throws IOException {
        storage.close();
    }
}
