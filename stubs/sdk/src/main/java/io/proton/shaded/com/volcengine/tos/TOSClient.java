// Stand-in for the TOS SDK client: the calls the project's TOS and TOSDelegationClient make, served
// by a LocalObjectStore in the directory the endpoint names instead of over HTTP. Every call reads
// a credential first (a request without an access key is refused with 403), and object responses
// carry the object's CRC-64/ECMA and CRC32C, etag, type and size as headers (TosHeader).
// Failures are TosServerException (status code, code, ec) or TosClientException.
package io.proton.shaded.com.volcengine.tos;

import io.proton.shaded.com.volcengine.tos.auth.Credential;
import io.proton.shaded.com.volcengine.tos.auth.Credentials;
import io.proton.shaded.com.volcengine.tos.comm.TosHeader;
import io.proton.shaded.com.volcengine.tos.comm.common.ACLType;
import io.proton.shaded.com.volcengine.tos.comm.common.StorageClassType;
import io.proton.shaded.com.volcengine.tos.internal.LocalObjectStore;
import io.proton.shaded.com.volcengine.tos.internal.LocalObjectStore.Body;
import io.proton.shaded.com.volcengine.tos.internal.LocalObjectStore.Bucket;
import io.proton.shaded.com.volcengine.tos.internal.LocalObjectStore.ListPage;
import io.proton.shaded.com.volcengine.tos.internal.LocalObjectStore.Meta;
import io.proton.shaded.com.volcengine.tos.model.GenericOutput;
import io.proton.shaded.com.volcengine.tos.model.RequestInfo;
import io.proton.shaded.com.volcengine.tos.model.bucket.HeadBucketOutput;
import io.proton.shaded.com.volcengine.tos.model.object.AppendObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.CompleteMultipartUploadOutput;
import io.proton.shaded.com.volcengine.tos.model.object.CopyObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.CreateMultipartUploadOutput;
import io.proton.shaded.com.volcengine.tos.model.object.DeleteError;
import io.proton.shaded.com.volcengine.tos.model.object.DeleteMultiObjectsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.GetObjectTaggingOutput;
import io.proton.shaded.com.volcengine.tos.model.object.GetObjectV2Output;
import io.proton.shaded.com.volcengine.tos.model.object.HeadObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListMultipartUploadsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListObjectsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListedObject;
import io.proton.shaded.com.volcengine.tos.model.object.ListedUpload;
import io.proton.shaded.com.volcengine.tos.model.object.PutObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.UploadPartOutput;
import io.proton.shaded.com.volcengine.tos.model.object.UploadedPart;

import java.io.Closeable;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TOSClient implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(TOSClient.class);

    private final TOSClientConfiguration config;
    private final LocalObjectStore store;
    private volatile boolean closed = false;

    public TOSClient(TOSClientConfiguration config) {
        this.config = config;
        this.store = LocalObjectStore.of(config.getEndpoint());
        // The user agent is only logged. No request carries it, while the SDK sends it with every
        // request.
        LOG.debug("Created the local stand-in TOS client on {}, user agent: {}", config.getEndpoint(),
                config.getUserAgent());
    }

    public TOSClientConfiguration getConfig() {
        return config;
    }

    public HeadBucketOutput headBucket(String bucket) {
        return call(() -> {
            Bucket b = store.bucket(bucket);
            return new HeadBucketOutput(b.region, b.storageClass, b.directory);
        });
    }

    /** The object stored under exactly this key; 404 NoSuchKey when missing. */
    public HeadObjectOutput headObject(String bucket, String key) {
        return call(() -> {
            Meta m = store.head(store.bucket(bucket), key);
            return withHeaders(headOutput(m), m);
        });
    }

    /**
     * The file-system view of a key: the file, else its directory entry (key + "/"), else in a
     * flat bucket a directory implied by keys under it; 404 NoSuchKey when none.
     */
    public HeadObjectOutput getFileStatus(String bucket, String key) {
        return call(() -> {
            Meta m = store.fileStatus(store.bucket(bucket), key);
            return withHeaders(headOutput(m), m);
        });
    }

    /**
     * Reads the range [rangeStart, rangeEnd] of an object, end inclusive; -1 leaves a side open.
     * The headers describe the whole object.
     */
    public GetObjectV2Output getObject(String bucket, String key, long rangeStart, long rangeEnd) {
        return call(() -> {
            Bucket b = store.bucket(bucket);
            Meta m = store.head(b, key);
            InputStream in = store.open(b, m, rangeStart, rangeEnd);
            return withHeaders(new GetObjectV2Output(in, LocalObjectStore.rangeLength(m, rangeStart, rangeEnd)), m);
        });
    }

    /**
     * Writes a whole object from contentLength bytes of content. With forbidOverwrite an existing
     * key fails with 412.
     */
    public PutObjectOutput putObject(String bucket, String key, InputStream content, long contentLength,
                                     StorageClassType storageClass, ACLType acl, boolean forbidOverwrite) {
        return call(() -> {
            Bucket b = store.bucket(bucket);
            Body body = store.receive(b, content, contentLength);
            Meta m = store.put(b, key, body, storageClassName(storageClass), aclName(acl), forbidOverwrite);
            return withHeaders(new PutObjectOutput(), m);
        });
    }

    /**
     * Appends contentLength bytes at offset, which must be the object's length; preHashCrc64ecma,
     * if given, must be its CRC-64. A missing object is created as appendable (offset 0).
     */
    public AppendObjectOutput appendObject(String bucket, String key, InputStream content, long offset,
                                           long contentLength, String preHashCrc64ecma, ACLType acl) {
        return call(() -> {
            Bucket b = store.bucket(bucket);
            Body body = store.receive(b, content, contentLength);
            Meta m = store.append(b, key, body, offset, preHashCrc64ecma, aclName(acl));
            return withHeaders(new AppendObjectOutput(), m);
        });
    }

    public CopyObjectOutput copyObject(String bucket, String srcKey, String dstKey, StorageClassType storageClass,
                                       ACLType acl) {
        return call(() -> {
            Meta m = store.copy(store.bucket(bucket), srcKey, dstKey, storageClassName(storageClass), aclName(acl));
            return withHeaders(new CopyObjectOutput(), m);
        });
    }

    /**
     * Renames a key (a whole directory in a directory bucket). forbidOverwrite fails with 412 on an
     * existing destination; recursiveMkdir creates its missing parents.
     */
    public GenericOutput renameObject(String bucket, String srcKey, String dstKey, boolean forbidOverwrite,
                                      boolean recursiveMkdir) {
        return call(() -> {
            store.rename(store.bucket(bucket), srcKey, dstKey, forbidOverwrite, recursiveMkdir);
            return new GenericOutput();
        });
    }

    /** Deletes a key; recursive deletes a non-empty directory of a directory bucket with all under it. */
    public GenericOutput deleteObject(String bucket, String key, boolean recursive) {
        return call(() -> {
            store.delete(store.bucket(bucket), key, recursive);
            return new GenericOutput();
        });
    }

    /** Deletes each key in order; keys that fail are reported with their error code, not thrown. */
    public DeleteMultiObjectsOutput deleteMultiObjects(String bucket, List<String> keys) {
        return call(() -> {
            Bucket b = store.bucket(bucket);
            List<DeleteError> errors = new ArrayList<>();
            for (String key : keys) {
                try {
                    store.delete(b, key, false);
                } catch (TosServerException e) {
                    errors.add(new DeleteError(key, e.getCode()));
                }
            }
            return new DeleteMultiObjectsOutput(errors);
        });
    }

    /**
     * One page (at most maxKeys entries) of the keys under prefix, in key order, after startAfter
     * or the continuation token of the page before; a non-empty delimiter folds deeper keys into
     * common prefixes.
     */
    public ListObjectsOutput listObjects(String bucket, String prefix, String delimiter, String startAfter,
                                         String continuationToken, int maxKeys) {
        return call(() -> {
            ListPage page = store.list(store.bucket(bucket), prefix, delimiter, startAfter, continuationToken,
                    maxKeys);
            List<ListedObject> contents = page.objects.stream()
                    .map(m -> new ListedObject(m.key, m.size, new Date(m.mtime), m.crc64String(),
                            m.crc32cString(), m.appendable, m.storageClass))
                    .collect(Collectors.toList());
            // The continuation token is the plain last key or common prefix of the page, where the
            // service hands out an opaque token.
            return new ListObjectsOutput(contents, page.prefixes, page.truncated,
                    page.truncated ? page.last : null);
        });
    }

    public CreateMultipartUploadOutput createMultipartUpload(String bucket, String key, StorageClassType storageClass,
                                                             ACLType acl) {
        return call(() -> new CreateMultipartUploadOutput(
                store.createUpload(store.bucket(bucket), key, storageClassName(storageClass), aclName(acl))));
    }

    public UploadPartOutput uploadPart(String bucket, String key, String uploadId, int partNumber,
                                       InputStream content, long contentLength) {
        return call(() -> {
            Bucket b = store.bucket(bucket);
            Body body = store.receive(b, content, contentLength);
            return new UploadPartOutput(store.putPart(b, key, uploadId, partNumber, body));
        });
    }

    /** Joins the parts, which must be in ascending number order with their etags, into the object. */
    public CompleteMultipartUploadOutput completeMultipartUpload(String bucket, String key, String uploadId,
                                                                 List<UploadedPart> parts) {
        return call(() -> {
            Meta m = store.complete(store.bucket(bucket), key, uploadId,
                    parts.stream().map(UploadedPart::getPartNumber).collect(Collectors.toList()),
                    parts.stream().map(UploadedPart::getEtag).collect(Collectors.toList()));
            return withHeaders(new CompleteMultipartUploadOutput(), m);
        });
    }

    public GenericOutput abortMultipartUpload(String bucket, String key, String uploadId) {
        return call(() -> {
            store.abortUpload(store.bucket(bucket), key, uploadId);
            return new GenericOutput();
        });
    }

    /** One page of open uploads under prefix, ordered by key then start time, after the markers. */
    public ListMultipartUploadsOutput listMultipartUploads(String bucket, String prefix, String keyMarker,
                                                           String uploadIdMarker, int maxUploads) {
        return call(() -> {
            List<String[]> rows = store.uploads(store.bucket(bucket), prefix);
            // The page goes on after the marked upload, or after the marked key's uploads when the
            // marked upload is gone or not named.
            int start = 0;
            if (keyMarker != null) {
                while (start < rows.size() && rows.get(start)[0].compareTo(keyMarker) <= 0) {
                    start++;
                }
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i)[0].equals(keyMarker) && rows.get(i)[1].equals(uploadIdMarker)) {
                        start = i + 1;
                    }
                }
            }
            int max = maxUploads <= 0 ? 1000 : maxUploads;
            int end = Math.min(rows.size(), start + max);
            List<ListedUpload> uploads = new ArrayList<>();
            for (String[] r : rows.subList(start, end)) {
                uploads.add(new ListedUpload(r[0], r[1]));
            }
            boolean truncated = end < rows.size();
            String[] last = end > start ? rows.get(end - 1) : null;
            return new ListMultipartUploadsOutput(uploads, truncated,
                    truncated ? last[0] : null, truncated ? last[1] : null);
        });
    }

    public GenericOutput putObjectTagging(String bucket, String key, Map<String, String> tags) {
        return call(() -> {
            store.putTags(store.bucket(bucket), key, tags);
            return new GenericOutput();
        });
    }

    public GetObjectTaggingOutput getObjectTagging(String bucket, String key) {
        return call(() -> new GetObjectTaggingOutput(new HashMap<>(store.head(store.bucket(bucket), key).tags)));
    }

    @Override
    public void close() {
        closed = true;
    }

    private <T extends GenericOutput> T call(Supplier<T> request) {
        if (closed) {
            throw new TosClientException("The client is closed", null);
        }
        String requestId = UUID.randomUUID().toString();
        Credentials credentials = config.getCredentials();
        Credential credential = credentials == null ? null : credentials.credential();
        if (credential == null || isEmpty(credential.getAccessKeyId()) || isEmpty(credential.getAccessKeySecret())) {
            throw new TosServerException(403, "AccessDenied", null, "The request carries no access key", requestId);
        }
        try {
            T output = request.get();
            if (output.getRequestInfo() == null) {
                output.setRequestInfo(new RequestInfo(Map.of(TosHeader.HEADER_REQUEST_ID, requestId)));
            }
            return output;
        } catch (UncheckedIOException e) {
            throw new TosClientException("The stand-in store failed: " + e.getMessage(), e.getCause());
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static HeadObjectOutput headOutput(Meta m) {
        return new HeadObjectOutput(m.key, m.size, new Date(m.mtime), m.crc64String(), m.crc32cString(),
                m.appendable, m.dir, m.storageClass);
    }

    private static <T extends GenericOutput> T withHeaders(T output, Meta m) {
        Map<String, String> h = new HashMap<>();
        h.put(TosHeader.HEADER_REQUEST_ID, UUID.randomUUID().toString());
        h.put(TosHeader.HEADER_ETAG, m.etag());
        // This is the whole object's size even for a ranged read, where HTTP gives the length of
        // the returned range.
        h.put(TosHeader.HEADER_CONTENT_LENGTH, Long.toString(m.size));
        // This is epoch milliseconds, not the HTTP-date format that HTTP uses for Last-Modified.
        h.put(TosHeader.HEADER_LAST_MODIFIED, Long.toString(m.mtime));
        h.put(TosHeader.HEADER_CRC64, m.crc64String());
        h.put(TosHeader.HEADER_CRC32C, m.crc32cString());
        h.put(TosHeader.HEADER_OBJECT_TYPE, m.appendable ? TosHeader.OBJECT_TYPE_APPENDABLE : TosHeader.OBJECT_TYPE_NORMAL);
        h.put(TosHeader.HEADER_DIRECTORY, Boolean.toString(m.dir));
        if (m.appendable) {
            h.put(TosHeader.HEADER_NEXT_APPEND_OFFSET, Long.toString(m.size));
        }
        if (m.storageClass != null) {
            h.put(TosHeader.HEADER_STORAGE_CLASS, m.storageClass);
        }
        output.setRequestInfo(new RequestInfo(h));
        return output;
    }

    /** The wire name of a storage class: STORAGE_CLASS_IA is "IA"; UNKNOWN is refused. */
    private static String storageClassName(StorageClassType type) {
        if (type == null) {
            return null;
        }
        if (type == StorageClassType.STORAGE_CLASS_UNKNOWN) {
            throw LocalObjectStore.error(400, "InvalidStorageClass", null, "Unknown storage class");
        }
        return type.name().substring("STORAGE_CLASS_".length());
    }

    private static String aclName(ACLType acl) {
        if (acl == ACLType.ACL_UNKNOWN) {
            throw LocalObjectStore.error(400, "InvalidArgument", null, "Unknown ACL");
        }
        // The ACL is kept under its enum name, such as ACL_PRIVATE, not the service's wire value.
        return acl == null ? null : acl.name();
    }
}
