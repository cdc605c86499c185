// Stand-in for the TOS SDK's HeadBucketOutput: the bucket's region, default storage class and
// whether it is a directory (hierarchical) bucket, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.bucket;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class HeadBucketOutput extends GenericOutput {
    private final String region;
    private final String storageClass;
    private final boolean directory;

    public HeadBucketOutput(String region, String storageClass, boolean directory) {
        this.region = region;
        this.storageClass = storageClass;
        this.directory = directory;
    }

    public String getRegion() {
        return region;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public boolean isDirectory() {
        return directory;
    }
}
