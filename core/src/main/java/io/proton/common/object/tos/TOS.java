/*
 * Adapts the TOS SDK to the ObjectStorage contract for one bucket: initialize reads its settings
 * from Conf, builds a retrying TOSDelegationClient and confirms the bucket with a head request,
 * and later calls go through that client with the name held in BucketInfo. Each operation catches
 * the SDK's TosException and converts it with toStorageException, wrapped in UncheckedIOException
 * where the method declares no checked exception. Object and multipart-upload listings are lazy
 * iterators that fetch a page only when the previous one is used up. initialize must run before
 * any other method, because client, bucket and ops stay null until it does.
 */
package io.proton.common.object.tos;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.BucketInfo;
import io.proton.common.object.Capability;
import io.proton.common.object.ChecksumInfo;
import io.proton.common.object.ErrCode;
import io.proton.common.object.GetObjectFactory;
import io.proton.common.object.GetObjectOutput;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.object.MultipartUpload;
import io.proton.common.object.ObjectContent;
import io.proton.common.object.ObjectInfo;
import io.proton.common.object.ObjectMetaKey;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.ObjectUtils;
import io.proton.common.object.Part;
import io.proton.common.object.PutDataResult;
import io.proton.common.object.auth.AbstractCredentialsProvider;
import io.proton.common.object.auth.ProviderFactory;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.CopyRequest;
import io.proton.common.object.request.PutRequest;
import io.proton.common.object.request.RenameRequest;
import io.proton.common.object.tos.auth.TOSCredentialsProvider;
import io.proton.common.object.tos.notifier.NotifierManager;
import io.proton.common.util.Constants;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.AbstractIterator;
import io.proton.shaded.com.google.common.collect.Iterators;
import io.proton.shaded.com.volcengine.tos.TOSClientConfiguration;
import io.proton.shaded.com.volcengine.tos.TosException;
import io.proton.shaded.com.volcengine.tos.TosServerException;
import io.proton.shaded.com.volcengine.tos.comm.common.ACLType;
import io.proton.shaded.com.volcengine.tos.comm.common.StorageClassType;
import io.proton.shaded.com.volcengine.tos.internal.util.TypeConverter;
import io.proton.shaded.com.volcengine.tos.model.bucket.HeadBucketOutput;
import io.proton.shaded.com.volcengine.tos.model.object.DeleteError;
import io.proton.shaded.com.volcengine.tos.model.object.DeleteMultiObjectsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.GetObjectV2Output;
import io.proton.shaded.com.volcengine.tos.model.object.HeadObjectOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListMultipartUploadsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListObjectsOutput;
import io.proton.shaded.com.volcengine.tos.model.object.ListedObject;
import io.proton.shaded.com.volcengine.tos.model.object.ListedUpload;
import io.proton.shaded.com.volcengine.tos.model.object.UploadPartOutput;
import io.proton.shaded.com.volcengine.tos.model.object.UploadedPart;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ObjectStorage on a TOS bucket through the TOS SDK. Its settings are read under the scheme
 * (fs.&lt;scheme&gt;.*, with per-bucket endpoint, region and keys), credentials come from the provider
 * named by fs.&lt;scheme&gt;.credentials.provider, and the bucket notifiers run before the client is
 * made. Checksums are those of fs.tos.checksum-type, read from the response headers; directory
 * keys get the fixed magic checksum. Server failures become ObjectStorageExceptions: 404 NOT_FOUND
 * (or null from lookups), 412 ALREADY_EXIST, 409 per its ec, 403 on an archived object
 * UN_RESTORED_OBJECT, others OBJECT_ERROR.
 */
public class TOS implements ObjectStorage, GetObjectFactory<GetObjectV2Output> {
    private static final Logger LOG = LoggerFactory.getLogger(TOS.class);
    private static final String DELIMITER = "/";
    private static final String QOS_DELAY_HEADER = "x-tos-qos-delay-time";

    private Conf conf;
    private String scheme;
    /**
     * Set only after the head request in initialize succeeds; its isDirectory flag decides rename
     * support, delete ordering and whether deleteAll can use one recursive delete.
     */
    private BucketInfo bucket;
    private TOSDelegationClient client;
    /**
     * Helper that append delegates to; it is given this instance and the same client.
     */
    private TOSOps ops;
    private ChecksumInfo checksumInfo;
    private ACLType defaultAcl;
    private String defaultStorageClass;
    /**
     * Handed unchanged to every TOSGetObjectOutput built by getObject.
     */
    private long maxDrainBytes;
    /**
     * Page size for both object listings and multipart-upload listings.
     */
    private int listObjectsCount;
    /**
     * Number of keys per multi-delete request in batchDelete.
     */
    private int deleteObjectsCount;
    /**
     * Count of extra requests after the first one, so 2 allows up to 3 requests for a batch.
     */
    private int batchDeleteMaxRetries;
    private long batchDeleteRetryInterval;
    /**
     * Compared with each DeleteError code to decide whether a failed batch may be sent again.
     */
    private Set<String> batchDeleteRetryCodes;
    private boolean renameEnabled;
    /**
     * When set, objectStatus makes one getFileStatus call instead of up to two heads and a
     * listing.
     */
    private boolean getFileStatusEnabled;
    private boolean rmrServerEnabled;

    @Override
    public void initialize(Conf conf, String bucketName, String scheme) {
        // Rejected before any field is set or any client is built.
        Preconditions.checkArgument(bucketName != null && !bucketName.isEmpty(), "Bucket name is empty");
        this.conf = conf;
        this.scheme = scheme;
        this.checksumInfo = TOSUtils.checksumInfo(conf);
        this.defaultAcl = TypeConverter.convertACLType(conf.get(ConfKeys.TOS_ACL_DEFAULT));
        this.defaultStorageClass = conf.get(ConfKeys.OBJECT_STORAGE_CLASS.format(scheme));
        this.maxDrainBytes = conf.get(ConfKeys.OBJECT_MAX_DRAIN_BYTES.format(scheme));
        this.listObjectsCount = conf.get(ConfKeys.OBJECT_LIST_OBJECTS_COUNT.format(scheme));
        this.deleteObjectsCount = conf.get(ConfKeys.OBJECT_DELETE_OBJECTS_COUNT.format(scheme));
        this.batchDeleteMaxRetries = conf.get(ConfKeys.OBJECT_BATCH_DELETE_MAX_RETRIES.format(scheme));
        this.batchDeleteRetryInterval = conf.get(ConfKeys.OBJECT_BATCH_DELETE_RETRY_INTERVAL.format(scheme));
        // Copied into a HashSet so deleteBatch can test codes with contains.
        this.batchDeleteRetryCodes = new HashSet<>(conf.get(ConfKeys.TOS_BATCH_DELETE_RETRY_CODES));
        this.renameEnabled = conf.get(ConfKeys.OBJECT_RENAME_ENABLED.format(scheme));
        this.getFileStatusEnabled = conf.get(ConfKeys.TOS_GET_FILE_STATUS_ENABLED);
        this.rmrServerEnabled = conf.get(ConfKeys.TOS_RMR_SERVER_ENABLED);

        String endpoint = conf.getOr(ConfKeys.OBJECT_BUCKET_ENDPOINT.format(scheme, bucketName),
                ConfKeys.ENDPOINT.format(scheme));
        String region = conf.getOr(ConfKeys.OBJECT_BUCKET_REGION.format(scheme, bucketName),
                ConfKeys.REGION.format(scheme));
        // Only the endpoint is required; region may stay null here and is taken from the head
        // response below.
        Preconditions.checkArgument(endpoint != null && !endpoint.isEmpty(),
                "%s is not set", ConfKeys.ENDPOINT.format(scheme).key());

        // The same provider feeds the notifiers and, wrapped in TOSCredentialsProvider, the SDK
        // client.
        AbstractCredentialsProvider provider = ProviderFactory.createProvider(conf, bucketName, scheme);
        // The notifiers (e.g. bucket tagging) run asynchronously; their outcome does not block us.
        NotifierManager.execute(conf, provider, bucketName, region, endpoint);

        TOSClientConfiguration config = TOSClientConfiguration.builder()
                .endpoint(endpoint)
                .region(region)
                .credentials(new TOSCredentialsProvider(provider))
                .userAgent(TOSUtils.userAgent(conf))
                .build();
        this.client = new TOSDelegationClient(config,
                conf.get(ConfKeys.OBJECT_REQUEST_MAX_RETRY_TIMES.format(scheme)),
                conf.get(ConfKeys.TOS_FAST_FAILURE_409_ERROR_CODES));
        try {
            // The head request checks both that the bucket exists and that the credentials work; a
            // 404 here stays BUCKET_ERROR because toStorageException keeps that fallback on 404.
            HeadBucketOutput out = client.headBucket(bucketName);
            // A configured region wins; only when none is set is the region reported by the server
            // used.
            this.bucket = new BucketInfo(bucketName, region != null ? region : out.getRegion(),
                    out.getStorageClass(), out.isDirectory());
        } catch (TosException e) {
            // The freshly built SDK client is closed so a failed initialize leaves no open client
            // behind.
            client.close();
            throw new UncheckedIOException(toStorageException(e, ErrCode.BUCKET_ERROR, bucketName));
        }
        // Built only after bucket is known, so it is never created for a bucket that failed the
        // head check.
        this.ops = new TOSOps(this, client);
        LOG.debug("Initialized TOS on bucket {}, endpoint {}", bucket, endpoint);
    }

    @Override
    public String scheme() {
        return scheme;
    }

    @Override
    public Conf conf() {
        return conf;
    }

    @Override
    public BucketInfo bucket() {
        return bucket;
    }

    @Override
    public ChecksumInfo checksumInfo() {
        return checksumInfo;
    }

    /** The canned ACL of fs.tos.acl.default given to new objects, null when not set. */
    public ACLType defaultAcl() {
        return defaultAcl;
    }

    public TOSDelegationClient client() {
        return client;
    }

    /** Directory buckets rename natively; flat ones only when fs.&lt;scheme&gt;.rename.enabled is set. */
    @Override
    public boolean hasCapability(Capability capability) {
        if (capability == Capability.RENAME) {
            return bucket.isDirectory() || renameEnabled;
        }
        // Every capability other than RENAME is reported as absent.
        return false;
    }

    @Override
    public TosObjectInfo head(String key) throws ObjectStorageException {
        try {
            // A 404 becomes null so callers can probe for a key; any other failure is thrown as
            // OBJECT_ERROR.
            return toObjectInfo(client.headObject(bucket.name(), key));
        } catch (TosException e) {
            if (isNotFound(e)) {
                return null;
            }
            throw toStorageException(e, ErrCode.OBJECT_ERROR, key);
        }
    }

    @Override
    public ObjectInfo objectStatus(String key) throws ObjectStorageException {
        if (key.isEmpty()) {
            // The empty key is the bucket root and is answered without a request.
            return ObjectUtils.ROOT;
        }
        if (getFileStatusEnabled) {
            // One call answers for files and directories alike; 404 means neither exists.
            try {
                return toObjectInfo(client.getFileStatus(bucket.name(), key));
            } catch (TosException e) {
                if (isNotFound(e)) {
                    return null;
                }
                throw toStorageException(e, ErrCode.OBJECT_ERROR, key);
            }
        }
        // Without getFileStatus the order is file, directory marker, then listing: for "a/b" this
        // heads "a/b", then "a/b/", then lists prefix "a/b/" with one key; a key that isDir
        // already accepts skips the first step.
        if (!ObjectInfo.isDir(key)) {
            ObjectInfo file = head(key);
            if (file != null) {
                return file;
            }
        }
        String dirKey = ObjectInfo.isDir(key) ? key : key + DELIMITER;
        ObjectInfo dir = head(dirKey);
        if (dir != null) {
            return dir;
        }
        // One key is enough to tell whether anything lives under the prefix.
        ListObjectsOutput out = listPage(dirKey, null, null, null, 1);
        if (!out.getContents().isEmpty() || !out.getCommonPrefixes().isEmpty()) {
            // A directory implied only by keys under it has no marker object, so its time is the
            // current time.
            return dirInfo(dirKey, new Date());
        }
        return null;
    }

    @Override
    public ObjectContent get(String key, long offset, long limit) {
        return new ObjectContent(key, offset, limit, this);
    }

    /** A read of limit bytes from offset; see {@link #getObject(String, long, long)}. */
    @Override
    public GetObjectOutput<GetObjectV2Output> create(String key, long offset, long limit)
            throws ObjectStorageException {
        // The end is inclusive: offset 100 and limit 50 ask for bytes 100 through 149.
        Preconditions.checkArgument(limit > 0, "The read length must be positive: %s", limit);
        return getObject(key, offset, offset + limit - 1);
    }

    /**
     * Reads the range [off, end] of the object, end inclusive and cut at the object's end. The
     * output carries the object's checksum, which its content must match to be read.
     */
    public GetObjectOutput<GetObjectV2Output> getObject(String key, long off, long end) throws ObjectStorageException {
        try {
            GetObjectV2Output output = client.getObject(bucket.name(), key, off, end);
            // Directory keys carry no content, so they get the fixed magic checksum instead of one
            // parsed from headers.
            byte[] checksum = ObjectInfo.isDir(key) ? Constants.MAGIC_CHECKSUM
                    : TOSUtils.parseChecksum(output.getRequestInfo().getHeader(), checksumInfo);
            // The end offset comes from the bytes actually returned: asking for [100, 149] of a
            // 120-byte object returns 20 bytes, so the end is 100 + 20 - 1 = 119.
            return new TOSGetObjectOutput(output, off, off + output.getContentLength() - 1, checksum, maxDrainBytes);
        } catch (TosException e) {
            throw toStorageException(e, ErrCode.OBJECT_ERROR, key);
        }
    }

    @Override
    public byte[] put(PutRequest request) throws ObjectStorageException {
        String key = request.key();
        try {
            // A storage class on the request overrides the configured default.
            String storageClass = request.storageClass() != null ? request.storageClass() : defaultStorageClass;
            // overwrite is negated into the SDK's forbid-overwrite flag, so a put onto an existing
            // key without overwrite fails with 412, mapped to ALREADY_EXIST.
            return checksum(key, client.putObject(bucket.name(), key, request.streamProvider(),
                    request.contentLength(), TypeConverter.convertStorageClassType(storageClass), defaultAcl,
                    !request.overwrite()).getRequestInfo().getHeader());
        } catch (TosException e) {
            throw toStorageException(e, ErrCode.OBJECT_ERROR, key);
        }
    }

    /** See {@link TOSOps#append}: flat buckets first make a plain object appendable. */
    @Override
    public byte[] append(String key, InputStreamProvider streamProvider, long contentLength)
            throws ObjectStorageException {
        return ops.append(key, streamProvider, contentLength);
    }

    @Override
    public void delete(String key) throws ObjectStorageException {
        try {
            // Non-recursive; only deleteAll asks for a recursive delete.
            client.deleteObject(bucket.name(), key, false);
        } catch (TosException e) {
            throw toStorageException(e, ErrCode.OBJECT_ERROR, key);
        }
    }

    /**
     * Sends the keys in requests of fs.&lt;scheme&gt;.batch.delete.objects-count keys. Keys that fail
     * only with codes of fs.tos.batch.delete.retry-codes are sent again, up to
     * fs.&lt;scheme&gt;.batch.delete.max-retries times, fs.&lt;scheme&gt;.batch.delete.retry.interval ms
     * apart. In a directory bucket keys go in reverse key order, so a directory's entries are
     * deleted before the directory itself.
     */
    @Override
    public List<String> batchDelete(List<String> keys) throws ObjectStorageException {
        // A copy, so sorting and subList never touch the caller's list.
        List<String> ordered = new ArrayList<>(keys);
        if (bucket.isDirectory()) {
            ordered.sort(Comparator.reverseOrder());
        }
        List<String> failed = new ArrayList<>();
        // With 2500 keys and a batch size of 1000 the requests cover keys 0-999, 1000-1999 and
        // 2000-2499; an empty list sends no request.
        for (int i = 0; i < ordered.size(); i += deleteObjectsCount) {
            List<String> batch = ordered.subList(i, Math.min(ordered.size(), i + deleteObjectsCount));
            // Keys that still fail are collected across all batches; an empty result means every
            // key was deleted.
            failed.addAll(deleteBatch(batch));
        }
        return failed;
    }

    /**
     * Returns the keys of the batch still failing after its retries, or an empty list once a
     * request reports no errors.
     */
    private List<String> deleteBatch(List<String> batch) throws ObjectStorageException {
        List<String> pending = batch;
        for (int attempt = 0; ; attempt++) {
            DeleteMultiObjectsOutput out;
            try {
                out = client.deleteMultiObjects(bucket.name(), pending);
            } catch (TosException e) {
                // A failure of the request itself, not of single keys, aborts the whole
                // batchDelete.
                throw toStorageException(e, ErrCode.OBJECT_ERROR, pending);
            }
            if (out.getErrors().isEmpty()) {
                return new ArrayList<>();
            }
            List<String> failed = out.getErrors().stream().map(DeleteError::getKey).collect(Collectors.toList());
            // A single error with a code outside the retry set stops retries for the whole batch.
            boolean retryable = out.getErrors().stream().allMatch(err -> batchDeleteRetryCodes.contains(err.getCode()));
            // attempt counts from 0, so with max retries 2 the third request is the last; its
            // failures are logged and returned.
            if (!retryable || attempt >= batchDeleteMaxRetries) {
                LOG.warn("Failed to delete {} objects: {}", failed.size(), out.getErrors().stream()
                        .map(err -> err.getKey() + ": " + err.getCode()).collect(Collectors.joining(", ")));
                return failed;
            }
            // Only the keys that failed are sent again, not the whole batch.
            pending = failed;
            try {
                Thread.sleep(batchDeleteRetryInterval);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption is reported as an
                // ObjectStorageException.
                Thread.currentThread().interrupt();
                throw new ObjectStorageException(ErrCode.OBJECT_ERROR, e, "Interrupted while deleting objects");
            }
        }
    }

    /**
     * Deletes every key under the prefix: in a directory bucket with fs.tos.rmr.server.enabled by
     * one recursive delete of the directory, otherwise by listing and batch deletes.
     */
    @Override
    public void deleteAll(String prefix) throws ObjectStorageException {
        // All three conditions must hold; a non-directory prefix or a flat bucket always takes the
        // listing path below.
        if (bucket.isDirectory() && rmrServerEnabled && ObjectInfo.isDir(prefix)) {
            try {
                client.deleteObject(bucket.name(), prefix, true);
                return;
            } catch (TosException e) {
                throw toStorageException(e, ErrCode.OBJECT_ERROR, prefix);
            }
        }
        List<String> keys = new ArrayList<>();
        // The recursive listing has no delimiter, so every key under the prefix comes back as an
        // object and all are gathered in memory before the first delete.
        for (ObjectInfo obj : list(prefix, null, true)) {
            keys.add(obj.key());
        }
        List<String> failed = batchDelete(keys);
        // Reported only after every batch has run, so keys that could be deleted are already gone.
        if (!failed.isEmpty()) {
            throw new ObjectStorageException(ErrCode.OBJECT_ERROR, "Failed to delete %s objects under %s: %s",
                    failed.size(), prefix, failed);
        }
    }

    /**
     * Pages of fs.&lt;scheme&gt;.list.objects-count entries, fetched as the iteration goes; objects and
     * folded directories come merged in key order.
     */
    @Override
    public Iterable<ObjectInfo> list(String prefix, String startAfter, boolean recursive) {
        // A null delimiter lists every key flatly; "/" folds deeper keys into common prefixes
        // returned as directories.
        String delimiter = recursive ? null : DELIMITER;
        return () -> new AbstractIterator<ObjectInfo>() {
            // Iterator state: the current page, the continuation token for the next one and
            // whether the server said more remain.
            private Iterator<ObjectInfo> page = null;
            private String token = null;
            private boolean more = true;

            @Override
            protected ObjectInfo computeNext() {
                // Loops rather than branching once, because a truncated page may hold no entries
                // and the next one must then be fetched.
                while (page == null || !page.hasNext()) {
                    if (!more) {
                        return endOfData();
                    }
                    ListObjectsOutput out;
                    try {
                        out = listPage(prefix, delimiter, startAfter, token, listObjectsCount);
                    } catch (ObjectStorageException e) {
                        // Iterator methods cannot throw checked exceptions, so listing failures
                        // reach the caller as UncheckedIOException.
                        throw new UncheckedIOException(e);
                    }
                    List<ObjectInfo> objs = new ArrayList<>();
                    for (ListedObject o : out.getContents()) {
                        objs.add(toObjectInfo(o));
                    }
                    List<ObjectInfo> dirs = new ArrayList<>();
                    for (String p : out.getCommonPrefixes()) {
                        // Folded prefixes carry no modification time, so they get the epoch.
                        dirs.add(dirInfo(p, new Date(0)));
                    }
                    // mergeSorted needs each input already in key order and interleaves them, e.g.
                    // "a/b", "a/c/", "a/d".
                    page = Iterators.mergeSorted(List.of(objs.iterator(), dirs.iterator()),
                            Comparator.comparing(ObjectInfo::key));
                    // The token and more flag are saved for the next fetch; startAfter is sent
                    // again with each page.
                    token = out.getNextContinuationToken();
                    more = out.isTruncated();
                }
                return page.next();
            }
        };
    }

    /**
     * Shared by list and by objectStatus's one-key probe, so both report failures the same way.
     */
    private ListObjectsOutput listPage(String prefix, String delimiter, String startAfter, String token,
                                       int maxKeys) throws ObjectStorageException {
        try {
            return client.listObjects(bucket.name(), prefix, delimiter, startAfter, token, maxKeys);
        } catch (TosException e) {
            throw toStorageException(e, ErrCode.OBJECT_ERROR, prefix);
        }
    }

    @Override
    public void copy(CopyRequest request) throws ObjectStorageException {
        try {
            // The destination storage class comes only from the request; the default ACL is
            // applied to the copy.
            client.copyObject(bucket.name(), request.src(), request.dst(),
                    TypeConverter.convertStorageClassType(request.dstStorageClass()), defaultAcl);
        } catch (TosException e) {
            // Failures are reported against the source key.
            throw toStorageException(e, ErrCode.OBJECT_ERROR, request.src());
        }
    }

    @Override
    public void rename(RenameRequest request) throws ObjectStorageException {
        // Fails with IllegalStateException before any request when the bucket cannot rename.
        Preconditions.checkState(hasCapability(Capability.RENAME), "Rename is not enabled on bucket %s",
                bucket.name());
        try {
            // overwriteDst is negated into forbid-overwrite, and createDstParent asks the server
            // to create missing parents.
            client.renameObject(bucket.name(), request.srcKey(), request.dstKey(), !request.overwriteDst(),
                    request.createDstParent());
        } catch (TosException e) {
            throw toStorageException(e, ErrCode.OBJECT_ERROR, request.srcKey());
        }
    }

    @Override
    public MultipartUpload createMultipartUpload(String key, String storageClass) {
        // The returned MultipartUpload pairs the key with the upload id the server assigned.
        return unchecked(() -> new MultipartUpload(key, client.createMultipartUpload(bucket.name(), key,
                TypeConverter.convertStorageClassType(storageClass != null ? storageClass : defaultStorageClass),
                defaultAcl).getUploadID()), key);
    }

    @Override
    public PutDataResult<Part> uploadPart(String key, String uploadId, int partNum,
                                          InputStreamProvider streamProvider, long size) {
        return unchecked(() -> {
            UploadPartOutput out = client.uploadPart(bucket.name(), key, uploadId, partNum, streamProvider, size);
            // The delay is the time the store held the request back for its write quota, as the
            // response reports it (see fs.<scheme>.dynamic-write-throughput.qos-delay-threshold).
            String delay = out.getRequestInfo().getHeader().get(QOS_DELAY_HEADER);
            // A response without the delay header counts as no delay.
            return new PutDataResult<>(new Part(partNum, size, out.getEtag()), delay == null ? 0L : Long.parseLong(delay));
        }, key);
    }

    @Override
    public byte[] completeUpload(String key, String uploadId, List<Part> uploadParts) {
        // Parts are sent in ascending part number, whatever order the caller collected them in.
        List<UploadedPart> parts = uploadParts.stream()
                .sorted(Comparator.comparingInt(Part::num))
                .map(p -> new UploadedPart(p.num(), p.eTag()))
                .collect(Collectors.toList());
        // The object's checksum is parsed from the completion response headers, as put does for a
        // single put.
        return unchecked(() -> checksum(key, client.completeMultipartUpload(bucket.name(), key, uploadId, parts)
                .getRequestInfo().getHeader()), key);
    }

    @Override
    public void abortMultipartUpload(String key, String uploadId) {
        unchecked(() -> client.abortMultipartUpload(bucket.name(), key, uploadId), key);
    }

    @Override
    public Iterable<MultipartUpload> listUploads(String prefix) {
        return () -> new AbstractIterator<MultipartUpload>() {
            private Iterator<ListedUpload> page = null;
            private String keyMarker = null;
            private String uploadIdMarker = null;
            private boolean more = true;

            @Override
            protected MultipartUpload computeNext() {
                while (page == null || !page.hasNext()) {
                    if (!more) {
                        return endOfData();
                    }
                    // The key marker and upload id marker together resume the listing where the
                    // last page stopped.
                    ListMultipartUploadsOutput out = unchecked(() -> client.listMultipartUploads(bucket.name(),
                            prefix, keyMarker, uploadIdMarker, listObjectsCount), prefix);
                    page = out.getUploads().iterator();
                    keyMarker = out.getNextKeyMarker();
                    uploadIdMarker = out.getNextUploadIdMarker();
                    more = out.isTruncated();
                }
                ListedUpload u = page.next();
                return new MultipartUpload(u.getKey(), u.getUploadID());
            }
        };
    }

    @Override
    public void putTags(String key, Map<String, String> tags) {
        unchecked(() -> client.putObjectTagging(bucket.name(), key, tags), key);
    }

    @Override
    public Map<String, String> getTags(String key) {
        // Copied into a HashMap, so the caller gets its own mutable map.
        return unchecked(() -> new HashMap<>(client.getObjectTagging(bucket.name(), key).getTags()), key);
    }

    @Override
    public void close() throws IOException {
        // client is null when initialize never ran.
        if (client != null) {
            client.close();
        }
    }

    // ---------------------------------------------------------------- conversions

    private byte[] checksum(String key, Map<String, String> headers) {
        // Shared by put and completeUpload to read the checksum from response headers.
        return ObjectInfo.isDir(key) ? Constants.MAGIC_CHECKSUM : TOSUtils.parseChecksum(headers, checksumInfo);
    }

    private TosObjectInfo toObjectInfo(HeadObjectOutput out) {
        String key = out.getKey();
        // A key is a directory if the server flags it or if its key form says so.
        boolean dir = out.isDirectory() || ObjectInfo.isDir(key);
        // The configured checksum type picks which of the two hashes becomes the checksum.
        byte[] checksum = dir ? Constants.MAGIC_CHECKSUM : TOSUtils.parseChecksum(checksumInfo.checksumType(),
                checksumInfo.checksumType() == io.proton.common.object.ChecksumType.CRC32C
                        ? out.getHashCrc32c() : out.getHashCrc64ecma());
        // The CRC-64 hash is also passed on as is, whatever checksum type is configured.
        return new TosObjectInfo(key, out.getContentLength(), out.getLastModified(), checksum, dir,
                out.isAppendable(), out.getHashCrc64ecma(), storageMeta(out.getStorageClass()));
    }

    private TosObjectInfo toObjectInfo(ListedObject o) {
        // Listed entries carry no directory flag, so only the key form decides.
        boolean dir = ObjectInfo.isDir(o.getKey());
        byte[] checksum = dir ? Constants.MAGIC_CHECKSUM : TOSUtils.parseChecksum(checksumInfo.checksumType(),
                checksumInfo.checksumType() == io.proton.common.object.ChecksumType.CRC32C
                        ? o.getHashCrc32c() : o.getHashCrc64ecma());
        return new TosObjectInfo(o.getKey(), o.getSize(), o.getLastModified(), checksum, dir, o.isAppendable(),
                o.getHashCrc64ecma(), storageMeta(o.getStorageClass()));
    }

    private static ObjectInfo dirInfo(String key, Date mtime) {
        // Synthetic directories have size 0 and the magic checksum.
        return new ObjectInfo(key, 0, mtime, Constants.MAGIC_CHECKSUM, true);
    }

    private static Map<String, Object> storageMeta(String storageClass) {
        Map<String, Object> meta = new HashMap<>();
        // An absent storage class leaves the map empty rather than storing null.
        if (storageClass != null) {
            meta.put(ObjectMetaKey.STORAGE_TYPE.name(), storageClass);
        }
        return meta;
    }

    private static boolean isNotFound(TosException e) {
        // Only server errors count; a client-side failure is never treated as not found.
        return e instanceof TosServerException && ((TosServerException) e).getStatusCode() == 404;
    }

    /** Maps a TOS failure to the ErrCode callers branch on; what is not recognised gets fallback. */
    static ObjectStorageException toStorageException(TosException e, ErrCode fallback, Object target) {
        ErrCode code = fallback;
        if (e instanceof TosServerException) {
            TosServerException tse = (TosServerException) e;
            switch (tse.getStatusCode()) {
                case 404:
                    // During initialize a missing bucket stays BUCKET_ERROR instead of becoming
                    // NOT_FOUND.
                    code = fallback == ErrCode.BUCKET_ERROR ? fallback : ErrCode.NOT_FOUND;
                    break;
                case 412:
                    code = ErrCode.ALREADY_EXIST;
                    break;
                case 403:
                    // A 403 other than InvalidObjectState keeps the fallback code.
                    code = "InvalidObjectState".equals(tse.getCode()) ? ErrCode.UN_RESTORED_OBJECT : fallback;
                    break;
                case 409:
                    // A 409 is matched first on its ec, then on its code; a 409 matching none
                    // keeps the fallback.
                    if (TOSErrorCodes.APPEND_NOT_APPENDABLE.equals(tse.getEc())) {
                        code = ErrCode.NOT_APPENDABLE;
                    } else if (TOSErrorCodes.PATH_UNDER_FILE.equals(tse.getEc())) {
                        code = ErrCode.INVALID_KEY;
                    } else if ("DirectoryNotEmpty".equals(tse.getCode())) {
                        code = ErrCode.DIR_NOT_EMPTY;
                    }
                    break;
                default:
                    break;
            }
        }
        // The message starts with the target, which may be a key, a prefix or a list of keys.
        return new ObjectStorageException(code, e, "%s: %s", target, e.getMessage());
    }

    /**
     * Used by methods whose signatures declare no checked exception; failures become
     * UncheckedIOException around the mapped ObjectStorageException.
     */
    private <T> T unchecked(java.util.function.Supplier<T> call, Object target) {
        try {
            return call.get();
        } catch (TosException e) {
            throw new UncheckedIOException(toStorageException(e, ErrCode.OBJECT_ERROR, target));
        }
    }
}
