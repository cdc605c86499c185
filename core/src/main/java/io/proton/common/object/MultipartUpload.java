package io.proton.common.object;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * An open multipart upload: the key it will create and the id the storage gave it. Parts are sent
 * under this pair and the upload is then completed or aborted.
 */
public class MultipartUpload implements Comparable<MultipartUpload> {
    private final String key;
    private final String uploadId;

    /**
     * Both fields are required, so compareTo, equals and hashCode never meet a null.
     */
    public MultipartUpload(String key, String uploadId) {
        Preconditions.checkNotNull(key, "key is null");
        Preconditions.checkNotNull(uploadId, "uploadId is null");
        this.key = key;
        this.uploadId = uploadId;
    }

    public static MultipartUpload of(String key, String uploadId) {
        return new MultipartUpload(key, uploadId);
    }

    public String key() {
        return key;
    }

    public String uploadId() {
        return uploadId;
    }

    /** Ordered by key, then upload id, as listings return them. */
    @Override
    public int compareTo(MultipartUpload o) {
        int cmp = key.compareTo(o.key);
        return cmp != 0 ? cmp : uploadId.compareTo(o.uploadId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MultipartUpload)) {
            return false;
        }
        MultipartUpload that = (MultipartUpload) o;
        return key.equals(that.key) && uploadId.equals(that.uploadId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, uploadId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("key", key).add("uploadId", uploadId).toString();
    }
}
