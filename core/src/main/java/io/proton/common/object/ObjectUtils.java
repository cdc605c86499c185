/*
 * Static helpers for object keys and objects. They turn a URI path into a key, adding a trailing
 * slash for directories. They delete keys in fixed-size batches and stop at the first batch that
 * reports failures. They read the symlink flag and the custom metadata from an object's meta map,
 * build hidden temporary keys for in-progress copies, and create a zero-length object only if none
 * exists. The class holds no state and cannot be instantiated.
 */
package io.proton.common.object;

import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.PutRequest;
import io.proton.common.util.Constants;
import io.proton.common.util.UUIDUtils;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterables;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectUtils {
    public static final String SLASH = "/";
    /**
     * Built once when the class loads, so its date is the load time and not the time of any later
     * request.
     */
    public static final ObjectInfo ROOT = new ObjectInfo("", 0L, new Date(), Constants.MAGIC_CHECKSUM, true);

    private ObjectUtils() {}

    /**
     * isDir is unboxed once the path is non-empty, so it must not be null then. Example: path
     * "/a/b" with isDir true gives "a/b/", and with isDir false gives "a/b".
     */
    public static String uriToKey(URI uri, Boolean isDir) {
        Preconditions.checkArgument(uri != null, "Null uri");

        if (uri.getPath().isEmpty()) {
            return "";
        }

        // Drops the leading slash of the path, so "/a/b" becomes "a/b".
        String key = uri.getPath().substring(1);
        // The non-empty test keeps the root from gaining a slash: path "/" yields key "" even when
        // isDir is true.
        if (isDir && !key.isEmpty()) {
            return key.endsWith(SLASH) ? key : key + SLASH;
        }
        return key;
    }

    /**
     * Iterables.partition yields consecutive lists of batchSize keys, the last possibly shorter,
     * so 250 keys with batchSize 100 give batches of 100, 100 and 50. A failing batch stops the
     * loop, so earlier batches stay deleted and later ones are not attempted.
     */
    public static void deleteAllObjects(ObjectStorage storage, Iterable<String> objects, int batchSize) throws ObjectStorageException {
        for (List<String> batch : Iterables.partition(objects, batchSize)) {
            batchDelete(storage, batch);
        }
    }

    private static void batchDelete(ObjectStorage storage, List<String> toDelete) throws ObjectStorageException {
        // The storage returns the keys it could not delete. Any non-empty list aborts with an
        // unchecked exception that gives the count and the keys joined by commas.
        List<String> failedKeys = storage.batchDelete(toDelete);
        if (!failedKeys.isEmpty()) {
            throw new RuntimeException(
                String.format("Failed to delete %s objects, detail: %s",
                        failedKeys.size(),
                        Joiner.on(",").join(failedKeys))
            );
        }
    }

    public static boolean isSymlink(ObjectInfo obj) {
        // A missing SYMLINK entry means not a symlink. A present value is cast to boolean, so it
        // must be a Boolean.
        return (boolean) obj.meta().getOrDefault(ObjectMetaKey.SYMLINK.name(), false);
    }

    public static Map<String, String> customizedMeta(ObjectInfo obj) {
        // When the entry is absent, each call returns a fresh empty map, so changes made to it are
        // not kept in the object's meta.
        return (Map<String, String>) obj.meta().getOrDefault(ObjectMetaKey.CUSTOM_META.name(), new HashMap<String, String>());
    }

    /**
     * Uses a random UUID as the suffix, so repeated calls for the same key give distinct temporary
     * keys.
     */
    public static String createTempKey(String key) {
        return createTempKey(key, UUIDUtils.random());
    }

    /**
     * The temporary key stays in the same directory, with the name prefixed by a dot. Example:
     * "dir/file" with suffix "x" gives "dir/.file_COPYING_x", and "file" gives ".file_COPYING_x".
     */
    public static String createTempKey(String key, String suffix) {
        Preconditions.checkNotNull(key, "key should not be null.");
        Preconditions.checkArgument(!key.isEmpty(), "key should not be empty.");
        Preconditions.checkArgument(!key.startsWith("/"), "key should not start with '/'.");
        Preconditions.checkArgument(!key.endsWith("/"), "key should not end with '/'.");

        int index = key.lastIndexOf(SLASH);
        if (index < 0) {
            return String.format(".%s_COPYING_%s", key, suffix);
        }

        return String.format("%s/.%s_COPYING_%s",
                key.substring(0, index),
                key.substring(index + 1),
                suffix);
    }
    
    /**
     * Writes an empty body with overwrite disabled. An ALREADY_EXIST error is swallowed, so
     * calling this on an existing key succeeds without changing it, while every other storage
     * error propagates.
     */
    public static void ensureEmptyKeyExist(ObjectStorage storage, String key) throws ObjectStorageException {
        try {
            storage.put(PutRequest.builder().key(key).streamProvider(() -> new ByteArrayInputStream(new byte[]{}))
                    .contentLength(0)
                    .overwrite(false).build());
        } catch (ObjectStorageException e) {
            if (!e.code().equals(ErrCode.ALREADY_EXIST)) {
                throw e;
            }
        }
    }
}
