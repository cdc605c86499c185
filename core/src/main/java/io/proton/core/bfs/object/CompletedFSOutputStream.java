/*
 * Wraps an ObjectOutputStream built with its last flag set to true, and passes writes, position
 * and close straight to it. The stream reports itself as auto-committing, so callers get no
 * CommitData back and have nothing to hand to commitFile after close.
 */
package io.proton.core.bfs.object;

import io.proton.common.conf.Conf;
import io.proton.common.object.ObjectOutputStream;
import io.proton.common.object.ObjectWriter;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSOutputStream;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

public class CompletedFSOutputStream extends FSOutputStream {
    private final ObjectOutputStream stream;

    public CompletedFSOutputStream(ObjectWriter writer,
                                   Conf conf,
                                   org.apache.hadoop.fs.Path dest) {
        // The Hadoop Path is turned into a URI because the object stream names its destination by
        // URI; dest must be non-null.
        this.stream = new ObjectOutputStream(writer, conf, dest.toUri(), true);
    }

    @Override
    public long pos() throws IOException {
        return stream.totalWroteSize();
    }

    @Override
    public boolean autoCommit() {
        return true;
    }

    @Override
    public CommitData commitData() throws IOException{
        // Null, because with autoCommit true there is no pending multipart upload for commitFile
        // or abortFile to act on.
        return null;
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        stream.write(buf, off, len);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
