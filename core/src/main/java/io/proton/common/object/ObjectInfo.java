package io.proton.common.object;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What an object storage knows of one key: its size, modification time, checksum and whether it
 * stands for a directory (a key ending with '/', or the root). Extra facts (symlink, custom meta,
 * storage class ...) go to {@link #meta()} under {@link ObjectMetaKey} names.
 */
public class ObjectInfo {
    private final String key;
    private final long size;
    private final Date mtime;
    private final byte[] checksum;
    private final boolean isDir;
    private final Map<String, Object> meta;

    public ObjectInfo(String key, long size, Date mtime, byte[] checksum) {
        // isDir follows the trailing slash alone, so "a/b/" gives true and "a/b" gives false.
        this(key, size, mtime, checksum, isDir(key));
    }

    public ObjectInfo(String key, long size, Date mtime, byte[] checksum, boolean isDir) {
        this(key, size, mtime, checksum, isDir, Collections.emptyMap());
    }

    public ObjectInfo(String key, long size, Date mtime, byte[] checksum, boolean isDir,
                      Map<String, Object> meta) {
        // Only key and size are checked. A size of 0 is allowed, and mtime and checksum may be
        // null, which equals and hashCode accept.
        Preconditions.checkNotNull(key, "Key is null");
        Preconditions.checkArgument(size >= 0, "The size of key(%s) is negative", key);
        this.key = key;
        this.size = size;
        this.mtime = mtime;
        this.checksum = checksum;
        this.isDir = isDir;
        // The map is copied into a new mutable HashMap, so later changes to the caller's map do
        // not show here. A null map becomes an empty one.
        this.meta = meta == null ? new HashMap<>() : new HashMap<>(meta);
    }

    /** A key names a directory when it ends with the slash that object stores use as delimiter. */
    public static boolean isDir(String key) {
        return key.endsWith(ObjectUtils.SLASH);
    }

    public String key() {
        return key;
    }

    public long size() {
        return size;
    }

    public Date mtime() {
        return mtime;
    }

    public byte[] checksum() {
        return checksum;
    }

    public boolean isDir() {
        return isDir;
    }

    public Map<String, Object> meta() {
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ObjectInfo)) {
            return false;
        }
        ObjectInfo that = (ObjectInfo) o;
        // meta is left out of equality and hashing, so two infos that differ only in meta are
        // equal. The checksum is compared by content, not by reference.
        return Objects.equals(key, that.key) && size == that.size && isDir == that.isDir
                && Objects.equals(mtime, that.mtime) && Arrays.equals(checksum, that.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, size, mtime, isDir, Arrays.hashCode(checksum));
    }

    @Override
    public String toString() {
        // The checksum is not printed.
        return MoreObjects.toStringHelper(this)
                .add("key", key)
                .add("size", size)
                .add("mtime", mtime)
                .add("isDir", isDir)
                .add("meta", meta)
                .toString();
    }
}
