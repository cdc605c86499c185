/*
 * Adapts a RawFileSystem on object storage to the BackendFS interface. Paths arrive as strings and
 * are wrapped into Hadoop Paths, and raw statuses are rebuilt as FileStatus with the block size
 * and replication read from config. initialize must run before any other call, since it sets conf
 * and rawfs. The open, create, commit, abort, status, list, mkdirs, rename and delete calls first
 * check the closed flag. Writes go through create, which returns either a self-completing stream
 * or one whose CommitData must later reach commitFile to finish the multipart upload, or abortFile
 * to cancel it.
 */
package io.proton.core.bfs.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.FileStatus;
import io.proton.fs.FSUtils;
import io.proton.fs.RawFileStatus;
import io.proton.fs.RawFileSystem;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterators;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectBackendFS implements BackendFS {
    private static final Logger LOG = LoggerFactory.getLogger(ObjectBackendFS.class);
    /**
     * Flipped once by close; checkState rejects file operations after that, and the compareAndSet
     * in close makes repeated closes harmless.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private Conf conf;
    protected RawFileSystem rawfs;
    private int blockSize;
    private int replication;

    @Override
    public void initialize(URI uri, Conf conf) throws IOException {
        this.conf = conf;
        // Read once here and only used to fill in each FileStatus this class builds.
        this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE);
        this.replication = conf.get(NsConfKeys.NS_BLOCK_REPLICATION);
        this.rawfs = new RawFileSystem();
        // The project Conf is converted to a Hadoop Configuration, because that is what
        // RawFileSystem.initialize takes.
        this.rawfs.initialize(uri, FSUtils.toHadoopConf(conf));
    }

    @Override
    public Conf conf() {
        return conf;
    }

    @Override
    public String workingDir() {
        return rawfs.getWorkingDirectory().toUri().toString();
    }

    private void checkState() throws IOException {
        if (closed.get()) {
            throw new IOException("The backend object storage RawFileSystem is already closed.");
        }
    }

    @Override
    public FSInputStream open(String path) throws IOException {
        checkState();
        return new ObjectFSInputStream(rawfs.open(new Path(path)));
    }

    @Override
    public FSInputStream open(String path, byte[] expectedChecksum, Range range) throws IOException {
        checkState();
        // The expected checksum and range are passed through unchanged to rawfs.open.
        return new ObjectFSInputStream(rawfs.open(new Path(path), expectedChecksum, range));
    }

    @Override
    public FSOutputStream create(String path, boolean overwrite, boolean autoCommit) throws IOException {
        checkState();
        Path file = new Path(path);
        Path parent = file.getParent();

        // If the path exists, a directory is always rejected and a file is rejected only when
        // overwrite is false.
        FileStatus fileStatus = this.getFileStatusOrNull(path);
        if (fileStatus != null) {
            if (fileStatus.isDir()) {
                throw new FileAlreadyExistsException(path + " is a directory");
            } else if (!overwrite) {
                throw new FileAlreadyExistsException(path + " already exists");
            }
        } else if (parent != null) {
            FileStatus parentStatus = this.getFileStatusOrNull(parent.toString());
            if (parentStatus != null && !parentStatus.isDir()) {
                throw new ParentNotDirectoryException(parent + " is not a directory");
            }
        }

        // With autoCommit the upload finishes on close. Otherwise the caller must close the
        // stream, take its commitData, and call commitFile or abortFile.
        if (autoCommit) {
            return new CompletedFSOutputStream(rawfs.objectWriter(), conf, file);
        } else {
            return new UncompletedFSOutputStream(rawfs.objectWriter(), conf, file);
        }
    }

    @Override
    public byte[] commitFile(CommitData commitData) throws IOException {
        checkState();
        // Only ObjectCommitData is accepted; any other type, or null, fails with
        // IllegalArgumentException before a remote call is made.
        Preconditions.checkArgument(commitData instanceof ObjectCommitData,
                "CommitData is not the expected %s",
                commitData,
                ObjectCommitData.class.getName());
        ObjectCommitData data = (ObjectCommitData) commitData;
        // An upload with no parts cannot be completed, so a null or empty parts list is rejected
        // here rather than by the object store.
        Preconditions.checkArgument(
                data.parts() != null && data.parts().size() > 0,
                "Multi-upload parts list cannot be null or empty");

        return rawfs.objectWriter().completeUpload(data.key(), data.uploadId(), data.parts());
    }

    @Override
    public void abortFile(CommitData commitData) throws IOException {
        checkState();
        Preconditions.checkArgument(commitData instanceof ObjectCommitData,
                "CommitData is not the expected %s",
                commitData,
                ObjectCommitData.class.getName());
        ObjectCommitData data = (ObjectCommitData) commitData;
        LOG.info("Start to abort file, commit data: {}", data);
        // Aborting needs only the key and uploadId; the recorded parts are not sent.
        rawfs.objectWriter().abortMultipartUpload(data.key(), data.uploadId());
    }

    @Override
    public FileStatus getFileStatus(String path) throws IOException {
        checkState();
        RawFileStatus fileStatus = rawfs.getFileStatus(new Path(path));
        // Missing-path handling is left to rawfs.getFileStatus, unlike getFileStatusOrNull, which
        // maps a null raw status to null.
        return FileStatus.of(fileStatus, fileStatus.checksum(), blockSize, replication);
    }

    @Override
    public FileStatus getFileStatusOrNull(String path) throws IOException {
        checkState();
        RawFileStatus fileStatus = rawfs.getFileStatusOrNull(new Path(path));
        if (fileStatus != null) {
            return FileStatus.of(fileStatus, fileStatus.checksum(), blockSize, replication);
        }
        return null;
    }

    @Override
    public Iterator<FileStatus> list(String path, boolean recursive) throws IOException {
        checkState();
        // The transform is lazy: each raw status is wrapped as the iterator advances. The closed
        // check runs only once, when list is called, not on each step.
        return Iterators.transform(
                rawfs.listStatus(new Path(path), recursive),
                status -> FileStatus.of(
                        status,
                        status.checksum(),
                        blockSize,
                        replication));
    }

    @Override
    public void mkdirs(String path) throws IOException {
        checkState();
        boolean result = rawfs.mkdirs(new Path(path));
        // A false return from rawfs becomes an IOException, so callers only ever see failure as an
        // exception.
        if (!result) {
            throw new IOException(String.format("Failed to mkdirs %s", path));
        }
    }

    @Override
    public void rename(String src, String dst) throws IOException {
        checkState();
        boolean result = rawfs.rename(new Path(src), new Path(dst));
        if (!result) {
            throw new IOException(String.format("Failed to rename src %s to dst %s", src, dst));
        }
    }

    @Override
    public boolean delete(String path, boolean recursive) throws IOException {
        checkState();
        // Unlike mkdirs and rename, a false result here is returned to the caller rather than
        // thrown.
        return rawfs.delete(new Path(path), recursive);
    }

    @Override
    public void close() throws IOException {
        // Only the first close reaches rawfs. rawfs is null if initialize never ran, so that case
        // is guarded.
        if (closed.compareAndSet(false, true)) {
            if (rawfs != null) {
                rawfs.close();
            }
        }
    }

    interface FileCommitter {
        void commit(CommitData commitData) throws IOException;
    }
}
