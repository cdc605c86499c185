/*
 * Carries the two keys and two flags of a server-side rename from the builder to the storage's
 * rename call. The constructor checks the keys, so a bad request fails at build() rather than at
 * the storage.
 */
package io.proton.common.object.request;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

/**
 * Immutable description of a server-side rename from srcKey to dstKey, created only through the
 * builder. overwriteDst lets an existing destination be replaced; createDstParent lets the storage
 * create missing parent directories of the destination (directory buckets).
 */
public class RenameRequest {
    private final String srcKey;
    private final String dstKey;
    private final boolean overwriteDst;
    private final boolean createDstParent;

    private RenameRequest(String srcKey, String dstKey, boolean overwriteDst, boolean createDstParent) {
        // Both keys must be non-empty. The empty key is the bucket root, and a key never set in
        // the builder is still null and is caught here too.
        Preconditions.checkArgument(StringUtils.isNotEmpty(srcKey), "srcKey cannot be null or empty");
        Preconditions.checkArgument(StringUtils.isNotEmpty(dstKey), "dstKey cannot be null or empty");
        this.srcKey = srcKey;
        this.dstKey = dstKey;
        this.overwriteDst = overwriteDst;
        this.createDstParent = createDstParent;
    }

    public String srcKey() {
        return srcKey;
    }

    public String dstKey() {
        return dstKey;
    }

    public boolean overwriteDst() {
        return overwriteDst;
    }

    public boolean createDstParent() {
        return createDstParent;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("srcKey", srcKey)
                .add("dstKey", dstKey)
                .add("overwriteDst", overwriteDst)
                .add("createDstParent", createDstParent)
                .toString();
    }

    public static class Builder {
        private String srcKey;
        private String dstKey;
        /**
         * Both flags default to false, so unless asked, the storage refuses an existing
         * destination and does not create missing parents.
         */
        private boolean overwriteDst = false;
        private boolean createDstParent = false;

        public Builder srcKey(String srcKey) {
            this.srcKey = srcKey;
            return this;
        }

        public Builder dstKey(String dstKey) {
            this.dstKey = dstKey;
            return this;
        }

        public Builder overwriteDst(boolean overwriteDst) {
            this.overwriteDst = overwriteDst;
            return this;
        }

        public Builder createDstParent(boolean createDstParent) {
            this.createDstParent = createDstParent;
            return this;
        }

        /**
         * Each build makes a new request from the values set so far, so one builder can make
         * several requests. It throws IllegalArgumentException when a key is missing or empty.
         */
        public RenameRequest build() {
            return new RenameRequest(srcKey, dstKey, overwriteDst, createDstParent);
        }
    }
}
