// Stand-in for the TOS SDK's HeadObjectOutput: one object's facts: size, time, CRCs, type,
// storage class and whether it is a directory entry, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class HeadObjectOutput extends GenericOutput {
    private final String key;
    private final long contentLength;
    private final java.util.Date lastModified;
    private final String hashCrc64ecma;
    private final String hashCrc32c;
    private final boolean appendable;
    private final boolean directory;
    private final String storageClass;

    public HeadObjectOutput(String key, long contentLength, java.util.Date lastModified, String hashCrc64ecma, String hashCrc32c, boolean appendable, boolean directory, String storageClass) {
        this.key = key;
        this.contentLength = contentLength;
        this.lastModified = lastModified;
        this.hashCrc64ecma = hashCrc64ecma;
        this.hashCrc32c = hashCrc32c;
        this.appendable = appendable;
        this.directory = directory;
        this.storageClass = storageClass;
    }

    public String getKey() {
        return key;
    }

    public long getContentLength() {
        return contentLength;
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

    public boolean isDirectory() {
        return directory;
    }

    public String getStorageClass() {
        return storageClass;
    }
}
