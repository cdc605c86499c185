package io.proton.common.object;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A bucket of an object storage: its name, region, default storage class, and whether it is a
 * directory (hierarchical) bucket, where directories are real entries and rename is atomic, or a
 * flat one, where a directory is only a key prefix.
 */
public class BucketInfo {
    private final String name;
    private final String region;
    private final String storageClass;
    private final boolean directory;

    public BucketInfo(String name, String region, String storageClass, boolean directory) {
        // Only the name is required; region and storage class may be null.
        Preconditions.checkNotNull(name, "Bucket name is null");
        this.name = name;
        this.region = region;
        this.storageClass = storageClass;
        this.directory = directory;
    }

    public String name() {
        return name;
    }

    public String region() {
        return region;
    }

    public String storageClass() {
        return storageClass;
    }

    /**
     * Describes the bucket type, not any single object key.
     */
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BucketInfo)) {
            return false;
        }
        BucketInfo that = (BucketInfo) o;
        // Every field takes part and is compared null-safely. Two infos with the same name differ
        // if region, storage class or bucket type differ.
        return directory == that.directory && Objects.equals(name, that.name)
                && Objects.equals(region, that.region) && Objects.equals(storageClass, that.storageClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, region, storageClass, directory);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("region", region)
                .add("storageClass", storageClass)
                .add("directory", directory)
                .toString();
    }
}
