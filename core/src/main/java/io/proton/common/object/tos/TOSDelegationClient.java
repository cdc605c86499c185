/*
 * Wraps one SDK TOSClient and exposes one method per request TOS issues; each of these builds a
 * Callable and passes it to call, which runs it through the inherited retry with the configured
 * attempt count. Upload methods open their body stream inside the Callable and close it with
 * try-with-resources, so no attempt reuses a stream a previous attempt consumed.
 * isRetryableException sorts failures by HTTP status, the ec of a 409 and the root cause of client
 * errors. close releases the SDK client.
 */
package io.proton.common.object.tos;

import io.proton.common.object.InputStreamProvider;
import io.proton.common.object.RetryHandler;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.com.google.common.collect.ImmutableSet;
import io.proton.shaded.com.volcengine.tos.TOSClient;
import io.proton.shaded.com.volcengine.tos.TOSClientConfiguration;
import io.proton.shaded.com.volcengine.tos.TosClientException;
import io.proton.shaded.com.volcengine.tos.TosServerException;
import io.proton.shaded.com.volcengine.tos.comm.common.ACLType;
import io.proton.shaded.com.volcengine.tos.comm.common.StorageClassType;
import io.proton.shaded.com.volcengine.tos.model.GenericOutput;
import io.proton.shaded.com.volcengine.tos.model.bucket.HeadBucketOutput;
import io.proton.shaded.com.volcengine.tos.model.object.AppendObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.CompleteMultipartUploadOutput;
import io.proton.shaded.com.volcengine.tos.model.object.CopyObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.CreateMultipartUploadOutput;
import io.proton.shaded.com.volcengine.tos.model.object.DeleteMultiObjectsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.GetObjectTaggingOutput;
import io.proton.shaded.com.volcengine.tos.model.object.GetObjectV2Output;
import io.proton.shaded.com.volcengine.tos.model.object.HeadObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListMultipartUploadsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListObjectsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.PutObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.UploadPartOutput;
import io.proton.shaded.com.volcengine.tos.model.object.UploadedPart;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The TOS SDK client with retries: a call failing with a retryable error (a client-side I/O
 * failure, 429, a 5xx, or a 409 whose ec is not in fs.tos.fast-fail-409-error-codes) is sent again,
 * up to fs.tos.request.max.retry.times attempts in all. Bodies come from InputStreamProviders, so
 * each attempt sends a fresh stream. Failures reach the caller as the SDK's unchecked exceptions.
 */
public class TOSDelegationClient implements RetryHandler, Closeable {
    /**
     * The SDK client, owned by this wrapper and closed by close.
     */
    private final TOSClient client;
    private final int maxRetryTimes;
    /**
     * ec values of 409 responses that must not be retried.
     */
    private final Set<String> fastFailConflictCodes;

    public TOSDelegationClient(TOSClientConfiguration config, int maxRetryTimes,
                               Collection<String> fastFailConflictCodes) {
        this.client = new TOSClient(config);
        // A configured 0 or negative value is raised to 1.
        this.maxRetryTimes = Math.max(1, maxRetryTimes);
        // An immutable copy, so later changes to the caller's collection have no effect.
        this.fastFailConflictCodes = ImmutableSet.copyOf(fastFailConflictCodes);
    }

    public TOSClientConfiguration config() {
        return client.getConfig();
    }

    @Override
    public boolean isRetryableException(Exception e) {
        if (e instanceof TosServerException) {
            TosServerException tse = (TosServerException) e;
            int status = tse.getStatusCode();
            // A 409 is retried unless its ec is on the fast-fail list.
            if (status == 409) {
                return !fastFailConflictCodes.contains(tse.getEc());
            }
            // Otherwise only 429 and 5xx are retried: 503 yes, 404 or 403 no.
            return status == 429 || status >= 500;
        }
        if (e instanceof TosClientException) {
            // Client exceptions are retried only when their root cause is an IOException, such as
            // a socket timeout.
            return Throwables.getRootCause(e) instanceof IOException;
        }
        // Any other exception is retried only if it is itself an IOException.
        return e instanceof IOException;
    }

    public HeadBucketOutput headBucket(String bucket) {
        return call(() -> client.headBucket(bucket));
    }

    public HeadObjectOutput headObject(String bucket, String key) {
        return call(() -> client.headObject(bucket, key));
    }

    public HeadObjectOutput getFileStatus(String bucket, String key) {
        return call(() -> client.getFileStatus(bucket, key));
    }

    /** Reads [rangeStart, rangeEnd] of the object, end inclusive. */
    public GetObjectV2Output getObject(String bucket, String key, long rangeStart, long rangeEnd) {
        return call(() -> client.getObject(bucket, key, rangeStart, rangeEnd));
    }

    public PutObjectOutput putObject(String bucket, String key, InputStreamProvider streamProvider,
                                     long contentLength, StorageClassType storageClass, ACLType acl,
                                     boolean forbidOverwrite) {
        return call(() -> {
            // A stream is opened per attempt and closed when the attempt ends, whether it
            // succeeded or failed.
            try (InputStream in = streamProvider.newStream()) {
                return client.putObject(bucket, key, in, contentLength, storageClass, acl, forbidOverwrite);
            }
        });
    }

    /**
     * Appends contentLength bytes at offset; preCrc64 is the object's CRC-64 before the append,
     * null for a new object.
     */
    public AppendObjectOutput appendObject(String bucket, String key, InputStreamProvider streamProvider,
                                           long offset, long contentLength, String preCrc64, ACLType acl) {
        return call(() -> {
            // Opens and closes a fresh stream per attempt, like putObject.
            try (InputStream in = streamProvider.newStream()) {
                return client.appendObject(bucket, key, in, offset, contentLength, preCrc64, acl);
            }
        });
    }

    public CopyObjectOutput copyObject(String bucket, String srcKey, String dstKey,
                                       StorageClassType storageClass, ACLType acl) {
        return call(() -> client.copyObject(bucket, srcKey, dstKey, storageClass, acl));
    }

    public GenericOutput renameObject(String bucket, String srcKey, String dstKey, boolean forbidOverwrite,
                                      boolean recursiveMkdir) {
        return call(() -> client.renameObject(bucket, srcKey, dstKey, forbidOverwrite, recursiveMkdir));
    }

    public GenericOutput deleteObject(String bucket, String key, boolean recursive) {
        return call(() -> client.deleteObject(bucket, key, recursive));
    }

    public DeleteMultiObjectsOutput deleteMultiObjects(String bucket, List<String> keys) {
        return call(() -> client.deleteMultiObjects(bucket, keys));
    }

    public ListObjectsOutput listObjects(String bucket, String prefix, String delimiter, String startAfter,
                                         String continuationToken, int maxKeys) {
        return call(() -> client.listObjects(bucket, prefix, delimiter, startAfter, continuationToken, maxKeys));
    }

    public CreateMultipartUploadOutput createMultipartUpload(String bucket, String key,
                                                             StorageClassType storageClass, ACLType acl) {
        return call(() -> client.createMultipartUpload(bucket, key, storageClass, acl));
    }

    public UploadPartOutput uploadPart(String bucket, String key, String uploadId, int partNumber,
                                       InputStreamProvider streamProvider, long contentLength) {
        return call(() -> {
            // Opens and closes a fresh stream per attempt, like putObject.
            try (InputStream in = streamProvider.newStream()) {
                return client.uploadPart(bucket, key, uploadId, partNumber, in, contentLength);
            }
        });
    }

    public CompleteMultipartUploadOutput completeMultipartUpload(String bucket, String key, String uploadId,
                                                                 List<UploadedPart> parts) {
        return call(() -> client.completeMultipartUpload(bucket, key, uploadId, parts));
    }

    public GenericOutput abortMultipartUpload(String bucket, String key, String uploadId) {
        return call(() -> client.abortMultipartUpload(bucket, key, uploadId));
    }

    public ListMultipartUploadsOutput listMultipartUploads(String bucket, String prefix, String keyMarker,
                                                           String uploadIdMarker, int maxUploads) {
        return call(() -> client.listMultipartUploads(bucket, prefix, keyMarker, uploadIdMarker, maxUploads));
    }

    public GenericOutput putObjectTagging(String bucket, String key, Map<String, String> tags) {
        return call(() -> client.putObjectTagging(bucket, key, tags));
    }

    public GetObjectTaggingOutput getObjectTagging(String bucket, String key) {
        return call(() -> client.getObjectTagging(bucket, key));
    }

    @Override
    public void close() {
        client.close();
    }

    /** Unchecked failures pass unchanged; a checked one (a stream's I/O) becomes a client exception. */
    private <T> T call(Callable<T> callable) {
        try {
            // The attempt count passed here was clamped to at least 1 in the constructor.
            return retry(callable, maxRetryTimes);
        } catch (RuntimeException e) {
            // SDK exceptions are unchecked and pass through unchanged, so callers can still read
            // status codes.
            throw e;
        } catch (Exception e) {
            // A checked exception, such as an IOException from opening or closing a stream, is
            // wrapped so callers only handle SDK exceptions.
            throw new TosClientException(e.getMessage(), e);
        }
    }
}
