package io.proton.common.object;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;

/**
 * One uploaded part of a multipart upload: its number (from 1), its size and the etag the storage
 * returned, which completing the upload needs. Serializable so that commit data can carry it.
 */
public class Part implements Serializable {
    /**
     * Changing this value makes parts serialized under the old one unreadable from the commit data
     * that carries them.
     */
    private static final long serialVersionUID = 1L;

    private final int num;
    private final long size;
    private final String eTag;

    /**
     * Values are stored as given, with no checks; callers keep num from 1.
     */
    public Part(int num, long size, String eTag) {
        this.num = num;
        this.size = size;
        this.eTag = eTag;
    }

    public static Part of(int num, long size, String eTag) {
        return new Part(num, size, eTag);
    }

    public int num() {
        return num;
    }

    public long size() {
        return size;
    }

    public String eTag() {
        return eTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Part)) {
            return false;
        }
        Part that = (Part) o;
        // All three fields take part, so two parts with the same number but another etag differ; a
        // null eTag equals only another null.
        return num == that.num && size == that.size && Objects.equals(eTag, that.eTag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(num, size, eTag);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("num", num).add("size", size).add("eTag", eTag).toString();
    }
}
