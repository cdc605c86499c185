/*
 * Appends bytes to objects in a bucket and, when an existing object cannot take appends, rewrites
 * it as an appendable object first. append picks a path by whether the bucket is a directory
 * bucket. It then heads the key to learn the object's size and CRC64 and asks the delegation
 * client to append at that size as the offset. handleAppendError maps failures to
 * ObjectStorageException codes. The rewrite goes through a temporary key, either by rename when
 * the store offers that capability or by copy, delete and re-append, and it removes the temporary
 * key when a step fails.
 */
package io.proton.common.object.tos;

import io.proton.common.object.Capability;
import io.proton.common.object.ErrCode;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.object.ObjectInfo;
import io.proton.common.object.ObjectUtils;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.RenameRequest;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Constants;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.volcengine.tos.TosServerException;
import io.proton.shaded.com.volcengine.tos.model.object.AppendObjectOutput;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TOSOps {

    private static final Logger LOG = LoggerFactory.getLogger(TOSOps.class);

    /**
     * tos supplies bucket facts, metadata, copy, rename and delete; client sends the append
     * requests themselves.
     */
    private final TOS tos;
    private final TOSDelegationClient client;

    public TOSOps(TOS tos, TOSDelegationClient client) {
        this.tos = tos;
        this.client = client;
    }

    /**
     * Returns the object's checksum after the append. Every exception, unchecked ones included,
     * goes through handleAppendError, which rethrows an ObjectStorageException unchanged and wraps
     * anything else.
     */
    public byte[] append(String key, InputStreamProvider streamProvider, long contentLength)
            throws ObjectStorageException {
        try {
            if (tos.bucket().isDirectory()) {
                return hnsAppend(key, streamProvider, contentLength);
            }
            return fnsAppend(key, streamProvider, contentLength);
        } catch (Exception e) {
            throw handleAppendError(key, e);
        }
    }

    /**
     * In a directory bucket an existing object is appended to as it is, with no appendable check
     * and no rewrite; only a directory at the key is refused.
     */
    private byte[] hnsAppend(String key, InputStreamProvider streamProvider, long contentLength)
            throws ObjectStorageException {
        long offset = 0;
        String preCrc64 = null;
        TosObjectInfo obj = tos.head(key);
        if (obj != null && obj.isDir()) {
            throw new ObjectStorageException(ErrCode.NOT_APPENDABLE, "%s is a directory.", key);
        }

        // The content of append request is empty, and the target object is existed, just return the parsed checksum.
        if (contentLength == 0 && obj != null) {
            return obj.checksum();
        }

        // The next write starts at the current size and carries the current CRC64. With no object,
        // offset 0 and a null CRC start a new one, so an empty append to a missing key still
        // creates it.
        if (obj != null) {
            offset = obj.size();
            preCrc64 = obj.crc64ecma();
        }

        AppendObjectOutput res = client.appendObject(tos.bucket().name(), key,
                streamProvider, offset, contentLength, preCrc64, tos.defaultAcl());
        // Keys that ObjectInfo treats as directories get the fixed MAGIC_CHECKSUM; other keys get
        // the checksum parsed from the response headers under the store's checksum settings.
        return ObjectInfo.isDir(key) ? Constants.MAGIC_CHECKSUM :
                TOSUtils.parseChecksum(res.getRequestInfo().getHeader(), tos.checksumInfo());
    }

    /**
     * In other buckets an existing object that is not appendable is first rewritten as appendable
     * at its full size. Example: a 100-byte plain object receiving 20 bytes is rewritten, then
     * appended at offset 100 with the CRC64 read by the head before the rewrite.
     */
    private byte[] fnsAppend(String key, InputStreamProvider streamProvider, long contentLength)
            throws ObjectStorageException {
        TosObjectInfo obj = tos.head(key);

        // The content of append request is empty, and the target object is existed, just return the parsed checksum.
        if (contentLength == 0 && obj != null) {
            return obj.checksum();
        }

        if (obj != null && !obj.appendable()) {
            // transformToAppendable will truncate the object to obj.size()
            transformToAppendable(obj, obj.size());
        }

        long offset = obj == null ? 0 : obj.size();
        String preCrc64 = obj == null ? null : obj.crc64ecma();
        AppendObjectOutput res = client.appendObject(tos.bucket().name(), key,
                streamProvider, offset, contentLength, preCrc64, tos.defaultAcl());
        return ObjectInfo.isDir(key) ? Constants.MAGIC_CHECKSUM :
                TOSUtils.parseChecksum(res.getRequestInfo().getHeader(), tos.checksumInfo());
    }

    /**
     * Returns the exception for the caller to throw, except that an ObjectStorageException is
     * thrown at once so its code is kept. Only HTTP 409 responses are checked for service error
     * codes: one means the object became non-appendable after the head, the other means the key
     * sits under an existing file. Anything else becomes OBJECT_ERROR with the key and message.
     */
    private ObjectStorageException handleAppendError(String key, Exception e) throws ObjectStorageException {
        if (e instanceof ObjectStorageException) {
            throw (ObjectStorageException) e;
        }
        if (e instanceof TosServerException && ((TosServerException) e).getStatusCode() == 409) {
            TosServerException tse = (TosServerException) e;
            // The key has been updated as unappendable by other client.
            if (TOSErrorCodes.APPEND_NOT_APPENDABLE.equals(tse.getEc())) {
                LOG.warn("The obj {} is not appendable. It was appendable but has been updated " +
                        "to not appendable before we try to append it.", key);
                return new ObjectStorageException(ErrCode.NOT_APPENDABLE, key);
            }
            // 0026-00000020 Invalid key
            if (TOSErrorCodes.PATH_UNDER_FILE.equals(tse.getEc())) {
                return new ObjectStorageException(ErrCode.INVALID_KEY, tse,
                        "The object is locating under an existing file in directory bucket, key: %s", key);
            }
        }
        return new ObjectStorageException(ErrCode.OBJECT_ERROR, "key=%s, msg=%s", key, e.getMessage());
    }

    /**
     * Makes obj appendable and cuts it to truncatedLength bytes; a length above the current size
     * fails the precondition. The call does nothing only when the object is already appendable at
     * exactly that length, so an appendable object asked for a shorter length is still rewritten.
     */
    public void transformToAppendable(TosObjectInfo obj, long truncatedLength) throws ObjectStorageException {
        Preconditions.checkArgument(truncatedLength <= obj.size(),
                "the expected length is greater than object size.");
        if (obj.appendable() && obj.size() == truncatedLength) {
            return;
        }

        // With rename, the new content is built beside the original and moved over it; without it,
        // the original is removed and rebuilt in place.
        if (tos.hasCapability(Capability.RENAME)) {
            atomicTransformToAppendable(obj, truncatedLength);
        } else {
            defaultTransformToAppendable(obj, truncatedLength);
        }
    }

    /**
     * Streams the first truncatedLength bytes of the original into a new appendable object at a
     * temporary key, then renames it over the original with overwrite and parent creation. The
     * original is untouched until the rename, and the finally block deletes the temporary key if
     * any step throws.
     */
    private void atomicTransformToAppendable(TosObjectInfo obj, long truncatedLength) throws ObjectStorageException {
        String tmpKey = ObjectUtils.createTempKey(obj.key());
        boolean succeed = false;
        try {
            // The provider lambda opens a ranged read of the source whenever the client asks it
            // for a stream.
            client.appendObject(tos.bucket().name(), tmpKey, () -> getObject(obj.key(), 0, truncatedLength),
                    0, truncatedLength, null, tos.defaultAcl());
            tos.rename(RenameRequest.builder().srcKey(tmpKey).dstKey(obj.key())
                    .overwriteDst(true).createDstParent(true).build());
            succeed = true;
        } finally {
            // Clean up the leftover tmp key if the transformation failed.
            if (!succeed && tos.head(tmpKey) != null) {
                tos.delete(tmpKey);
            }
        }
    }

    /**
     * The original is copied aside to a temporary key and deleted, then recreated at its own key
     * as an appendable object filled from that copy, so the key does not exist between the delete
     * and the append.
     */
    private void defaultTransformToAppendable(TosObjectInfo obj, long truncatedLength) throws ObjectStorageException {
        String key = obj.key();
        String tmpKey = ObjectUtils.createTempKey(obj.key());
        boolean succeed = false;
        try {
            tos.copy(key, tmpKey);
            tos.delete(key);
            client.appendObject(tos.bucket().name(), key, () -> getObject(tmpKey, 0, truncatedLength),
                    0, truncatedLength, null, tos.defaultAcl());
            tos.delete(tmpKey);
            succeed = true;
        } finally {
            // The appendable file is not existed, copy the tmp key back to the expected key as fallback.
            if (!succeed) {
                // On failure, a missing key means the temporary copy holds the full original, so
                // it is copied back and the old non-appendable object returns at its old length.
                // If the key exists, only a leftover temporary key is removed.
                if (tos.head(key) == null) {
                    tos.copy(tmpKey, key);
                    tos.delete(tmpKey);
                } else if (tos.head(tmpKey) != null) {
                    tos.delete(tmpKey);
                }
            }
        }
    }

    /**
     * Opens the byte range off to end of key and returns its content stream, run through
     * CommonUtils.uncheckedIOCall so it fits inside a provider lambda.
     */
    private InputStream getObject(String key, long off, long end) {
        return CommonUtils.uncheckedIOCall(
                () -> tos.getObject(key, off, end).output().getContent());
    }
}
