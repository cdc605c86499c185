// Stand-in for the TOS SDK's ListedObject: one object of a listing page, as the local stand-in
// client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class ListedObject extends GenericOutput {
    private final String key;
    private final long size;
    private final java.util.Date lastModified;
    private final String hashCrc64ecma;
    private final String hashCrc32c;
    private final boolean appendable;
    private final String storageClass;

    public ListedObject(String key, long size, java.util.Date lastModified, String hashCrc64ecma, String hashCrc32c, boolean appendable, String storageClass) {
        this.key = key;
        this.size = size;
        this.lastModified = lastModified;
        this.hashCrc64ecma = hashCrc64ecma;
        this.hashCrc32c = hashCrc32c;
        this.appendable = appendable;
        this.storageClass = storageClass;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }

    public java.util.Date getLastModified() {
        return lastModified;
    }

    public String getHashCrc64ecma() {
        return hashCrc64ecma;
    }

    public String getHashCrc32c() {
        return hashCrc32c;
    }

    public boolean isAppendable() {
        return appendable;
    }

    public String getStorageClass() {
        return storageClass;
    }
}
