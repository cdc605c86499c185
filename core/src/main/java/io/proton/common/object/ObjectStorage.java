package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.CopyRequest;
import io.proton.common.object.request.PutRequest;
import io.proton.common.object.request.RenameRequest;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * A bucket of an object storage, seen through the few calls that a file system needs. Keys never
 * start with '/'; a key ending with '/' stands for a directory. Lookups return null for a missing
 * key; failures are ObjectStorageExceptions (checked calls) or unchecked exceptions where a call is
 * used inside lambdas (multipart calls).
 */
public interface ObjectStorage extends Closeable {

    /**
     * Connects to the bucket; called once, before any other call.
     *
     * @param conf   the configuration, read under the storage's scheme (fs.&lt;scheme&gt;.*)
     * @param bucket the bucket name
     * @param scheme the file system scheme that names this storage, e.g. tos
     */
    void initialize(Conf conf, String bucket, String scheme);

    /**
     * The file system scheme that was given to initialize.
     */
    String scheme();

    Conf conf();

    BucketInfo bucket();

    /** The checksum type the storage reports for objects, and its algorithm name. */
    ChecksumInfo checksumInfo();

    /**
     * Callers check RENAME here before they call rename.
     */
    boolean hasCapability(Capability capability);

    /**
     * @return the object stored under exactly this key, or null
     */
    ObjectInfo head(String key) throws ObjectStorageException;

    /**
     * The file-system view of a key: the file "a/b", else the directory "a/b/", either stored or
     * implied by a key under it. The empty key is the root.
     *
     * @return the object info, a directory one ending with '/', or null if neither exists
     */
    ObjectInfo objectStatus(String key) throws ObjectStorageException;

    /**
     * A lazy ranged read of limit bytes from offset; nothing is sent until its stream is asked for.
     */
    ObjectContent get(String key, long offset, long limit);

    /**
     * Writes a whole object.
     *
     * @return the checksum of the new object
     * @throws ObjectStorageException ALREADY_EXIST when overwrite is off and the key exists
     */
    byte[] put(PutRequest request) throws ObjectStorageException;

    /**
     * Appends contentLength bytes to the object, creating it when missing.
     *
     * @return the checksum of the object after the append
     */
    byte[] append(String key, InputStreamProvider streamProvider, long contentLength)
            throws ObjectStorageException;

    /** Deletes one key; deleting a missing key succeeds. */
    void delete(String key) throws ObjectStorageException;

    /**
     * Deletes the keys, in one request when the storage allows it.
     *
     * @return the keys that could not be deleted
     */
    List<String> batchDelete(List<String> keys) throws ObjectStorageException;

    /** Deletes every key that starts with the prefix. */
    void deleteAll(String prefix) throws ObjectStorageException;

    /**
     * Lists keys under the prefix in key order, after startAfter (null for the start). When not
     * recursive, only the direct children come back: keys under a deeper '/' are folded into one
     * directory entry (prefix + name + '/'). The prefix's own key is returned too if stored.
     */
    Iterable<ObjectInfo> list(String prefix, String startAfter, boolean recursive)
            throws ObjectStorageException;

    /** Server-side copy of a whole object. */
    void copy(CopyRequest request) throws ObjectStorageException;

    default void copy(String srcKey, String dstKey) throws ObjectStorageException {
        copy(CopyRequest.builder().src(srcKey).dst(dstKey).build());
    }

    /**
     * Server-side rename of a key; only where {@link Capability#RENAME} is supported.
     *
     * @throws ObjectStorageException NOT_FOUND when the source is missing, ALREADY_EXIST when the
     *                                destination exists and overwriteDst is off
     */
    void rename(RenameRequest request) throws ObjectStorageException;

    /** Starts a multipart upload of the key; storageClass may be null for the bucket's default. */
    MultipartUpload createMultipartUpload(String key, String storageClass);

    /**
     * Uploads part partNum (from 1) of an upload, reading size bytes from a new stream of the
     * provider; the result carries the request's delay for throughput adjustment.
     */
    PutDataResult<Part> uploadPart(String key, String uploadId, int partNum,
                                   InputStreamProvider streamProvider, long size);

    /**
     * Joins the parts, ordered by number, into the object, which becomes visible now.
     *
     * @return the checksum of the new object
     */
    byte[] completeUpload(String key, String uploadId, List<Part> uploadParts);

    /** Drops an upload and its parts; the key stays as it was. */
    void abortMultipartUpload(String key, String uploadId);

    /** Open multipart uploads of keys under the prefix, in key order. */
    Iterable<MultipartUpload> listUploads(String prefix);

    /**
     * Counterpart of getTags.
     */
    void putTags(String key, Map<String, String> tags);

    /** The tags of the key, empty when none. */
    Map<String, String> getTags(String key);
}
