package io.proton.core.bfs.hadoop;

import io.proton.core.bfs.CommitData;
import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * A Hadoop backend's uncommitted write: the temporary file holding the data and the destination
 * it is renamed to on commit.
 */
public class DFSCommitData implements CommitData {
    private final String tmp;
    private final String dst;

    /**
     * Built by DFSOutputStream from Path strings. tmp lies under the backend's .backend-fs-tmp
     * directory, and dst is the path given to create.
     */
    public DFSCommitData(String tmp, String dst) {
        this.tmp = tmp;
        this.dst = dst;
    }

    public String tmp() {
        return tmp;
    }

    public String dst() {
        return dst;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("tmp", tmp).add("dst", dst).toString();
    }
}
