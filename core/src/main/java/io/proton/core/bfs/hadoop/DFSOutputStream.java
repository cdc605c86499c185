package io.proton.core.bfs.hadoop;

import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSOutputStream;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

/**
 * Writes to a temporary file of a Hadoop backend. With autoCommit, close renames it to the
 * destination through the committer; otherwise the caller commits {@link #commitData()}.
 */
public class DFSOutputStream extends FSOutputStream {
    private final FSDataOutputStream out;
    private final DFSCommitData commitData;
    private final boolean autoCommit;
    private final DFSBackendFS.FileCommitter committer;
    /**
     * Guards close so the close and the commit do not run a second time.
     */
    private boolean closed = false;

    public DFSOutputStream(FSDataOutputStream out, Path tmp, Path dst, boolean autoCommit,
                           DFSBackendFS.FileCommitter committer) {
        this.out = out;
        // The commit data is fixed at construction, so it is available before and after close.
        this.commitData = new DFSCommitData(tmp.toString(), dst.toString());
        this.autoCommit = autoCommit;
        this.committer = committer;
    }

    @Override
    public long pos() {
        return out.getPos();
    }

    @Override
    public boolean autoCommit() {
        return autoCommit;
    }

    @Override
    public CommitData commitData() {
        return commitData;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Repeated calls are ignored; the data is committed only after the temporary file is closed.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before closing, so a close or commit that throws is not repeated by a later close.
        // The temporary file then stays until it is aborted.
        closed = true;
        out.close();
        if (autoCommit) {
            committer.commit(commitData);
        }
    }
}
