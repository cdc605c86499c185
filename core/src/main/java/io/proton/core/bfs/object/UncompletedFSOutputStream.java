/*
 * Writes a file as a multipart upload that is left open on close. The inner stream is built with
 * its last flag false, and its finishUpload override stores the upload key, id and parts as
 * ObjectCommitData instead of completing the upload. Callers must close the stream first and then
 * read commitData, which goes to ObjectBackendFS.commitFile or abortFile.
 */
package io.proton.core.bfs.object;

import io.proton.common.conf.Conf;
import io.proton.common.object.ObjectOutputStream;
import io.proton.common.object.ObjectWriter;
import io.proton.common.object.Part;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSOutputStream;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;

class UncompletedFSOutputStream extends FSOutputStream {
    private final UncompletedObjectOutputStream stream;
    /**
     * Makes close run only once, and gates access to commitData.
     */
    private boolean closed = false;

    UncompletedFSOutputStream(ObjectWriter writer,
                                     Conf conf,
                                     org.apache.hadoop.fs.Path dest) {
        this.stream = new UncompletedObjectOutputStream(writer, conf, dest);
    }

    @Override
    public long pos() {
        return stream.totalWroteSize();
    }

    @Override
    public boolean autoCommit() {
        return false;
    }

    @Override
    public CommitData commitData() {
        // Calling this before close throws IllegalStateException, since the parts list is only
        // recorded when the inner stream finishes.
        Preconditions.checkState(closed,"Cannot access commitData in an unclosed stream");
        return stream.commitData();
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
        // closed is set only after the inner close returns. If that close throws, commitData stays
        // unavailable and a later close tries again.
        if (!closed) {
            stream.close();
            closed = true;
        }
    }

    private static class UncompletedObjectOutputStream extends ObjectOutputStream {
        private ObjectCommitData commitData = null;

        UncompletedObjectOutputStream(ObjectWriter writer,
                                      Conf conf,
                                      org.apache.hadoop.fs.Path dest) {
            super(writer, conf, dest.toUri(), false);
        }

        /**
         * Replaces the completion step: the upload details are recorded so that a later commitFile
         * can finish the upload.
         */
        @Override
        protected void finishUpload(String key, String uploadId, List<Part> parts) {
            this.commitData = new ObjectCommitData(
                    key,
                    uploadId,
                    parts);
        }

        ObjectCommitData commitData() {
            // A null here means finishUpload never ran, and a NullPointerException carrying this
            // message is thrown.
            Preconditions.checkNotNull(
                    commitData,
                    "Failed to upload any part or unclose the multipart upload stream.");
            return commitData;
        }
    }
}
