package io.proton.core.bfs.object;

import io.proton.common.object.Part;
import io.proton.core.bfs.CommitData;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * An open multipart upload of an object file: the key, the upload id and the uploaded parts,
 * which completing the upload (commitFile) needs; aborting needs only key and upload id.
 */
public class ObjectCommitData implements CommitData, Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String uploadId;
    private final List<Part> parts;

    public ObjectCommitData(String key, String uploadId, List<Part> parts) {
        this.key = key;
        this.uploadId = uploadId;
        // The parts are copied into an immutable list, so later changes to the caller's list do
        // not show here. A null list stays null.
        this.parts = parts == null ? null : ImmutableList.copyOf(parts);
    }

    public String key() {
        return key;
    }

    public String uploadId() {
        return uploadId;
    }

    public List<Part> parts() {
        return parts;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("key", key)
                .add("uploadId", uploadId)
                .add("parts", parts == null ? 0 : parts.size())
                .toString();
    }
}
