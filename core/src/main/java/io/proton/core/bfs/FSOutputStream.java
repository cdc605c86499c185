package io.proton.core.bfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A backend file's output stream. Unless it commits itself on close (autoCommit), the written
 * data stays invisible until the caller passes its commitData to BackendFS.commitFile, or drops it
 * with BackendFS.abortFile.
 */
public abstract class FSOutputStream extends OutputStream {

    /**
     * Returns the number of bytes written so far.
     */
    public abstract long pos() throws IOException;

    /**
     * Returns true when close itself makes the file visible at its destination.
     */
    public abstract boolean autoCommit();

    /**
     * Returns what commitFile or abortFile needs; null for a stream that commits itself.
     */
    public abstract CommitData commitData() throws IOException;
}
