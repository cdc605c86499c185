/*
 * Adapts a Hadoop FileSystem to BackendFS, and each file operation first fails with IOException
 * once close has run. Writes never go straight to their target: create opens a UUID-named file
 * under a .backend-fs-tmp folder in the working directory, commitFile renames it onto the real
 * path and returns its checksum, and abortFile deletes it. Reads are whole-file or bounded to a
 * Range. Statuses become the project's FileStatus, with a checksum plus the block size and
 * replication read from the configuration in initialize.
 */
package io.proton.core.bfs.hadoop;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Constants;
import io.proton.common.util.Range;
import io.proton.common.util.UUIDUtils;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.FileStatus;
import io.proton.fs.FSUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFSBackendFS implements BackendFS {
    private static final Logger LOG = LoggerFactory.getLogger(DFSBackendFS.class);

    /**
     * Set once by close; checkState reads it so calls after close fail instead of touching the
     * released fs.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private org.apache.hadoop.fs.FileSystem fs;
    private Path workingTmpDir;
    private int blockSize;
    private int replication;
    private Conf conf;

    @Override
    public void initialize(URI uri, Conf conf) throws IOException {
        this.conf = conf;
        Configuration hadoopConf = FSUtils.toHadoopConf(conf);
        this.fs = FSUtils.createFileSystem(uri, hadoopConf);
        this.fs.initialize(uri, hadoopConf);
        this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE).intValue();
        this.replication = conf.get(NsConfKeys.NS_BLOCK_REPLICATION).intValue();
        this.workingTmpDir = new Path(fs.getWorkingDirectory(), ".backend-fs-tmp");
        // Initialize working tmp directory
        if (fs.exists(this.workingTmpDir)) {
            org.apache.hadoop.fs.FileStatus status = fs.getFileStatus(this.workingTmpDir);
            Preconditions.checkState(
                    status != null && status.isDirectory(),
                    "Working temporary directory %s must be a directory",
                    this.workingTmpDir);
        } else {
            Preconditions.checkState(
                    fs.mkdirs(this.workingTmpDir),
                    "Unknown error when mkdir temporary directory %s",
                    this.workingTmpDir);
        }
    }

    @Override
    public Conf conf() {
        return conf;
    }

    private void checkState() throws IOException {
        if (closed.get()) {
            throw new IOException("The backend hadoop FileSystem is already closed.");
        }
    }

    @Override
    public String workingDir() {
        return fs.getWorkingDirectory().toUri().toString();
    }

    @Override
    public FSInputStream open(final String path) throws IOException {
        checkState();
        FSDataInputStream in = fs.open(new Path(path));
        return new DFSInputStream(in);
    }

    @Override
    public FSInputStream open(String path, byte[] expectedChecksum, Range range) throws IOException {
        checkState();
        FSDataInputStream in = fs.open(new Path(path));
        // The stream starts at the range offset; if seeking fails, the underlying stream is closed
        // before the exception propagates, so it does not leak.
        try {
            in.seek(range.off());
            return new RangeDFSInputStream(in, range);
        } catch (Exception e) {
            CommonUtils.runQuietly(in::close);
            throw e;
        }
    }

    @Override
    public FSOutputStream create(String path, boolean overwrite, boolean autoCommit) throws IOException {
        checkState();
        Path src = new Path(path);
        Path parent = src.getParent();
        // Checks run against the final path: an existing directory is always rejected, an existing
        // file only when overwrite is false, and a missing target is accepted unless its parent
        // exists as a file. A missing parent is fine because commitFile creates it.
        FileStatus fileStatus = getFileStatusOrNull(path);
        if (fileStatus != null) {
            if (fileStatus.isDir()) {
                throw new FileAlreadyExistsException(path + " is a directory");
            }
            if (!overwrite) {
                throw new FileAlreadyExistsException(path + " already exists");
            }
        } else {
            if (parent != null) {
                FileStatus parentStatus = getFileStatusOrNull(parent.toString());
                if (parentStatus != null && !parentStatus.isDir()) {
                    throw new ParentNotDirectoryException(parent + " is not a directory");
                }
            }
        }
        // Data goes to a fresh temp file, so the final path is untouched until commitFile renames
        // onto it; the stream gets both paths, autoCommit and commitFile as its committer.
        Path tmpSrc = newUniqueTmpPath(workingTmpDir);
        FSDataOutputStream out = fs.create(tmpSrc, overwrite);
        return new DFSOutputStream(out, tmpSrc, src, autoCommit, this::commitFile);
    }

    @Override
    public byte[] commitFile(CommitData commitData) throws IOException {
        checkState();
        Preconditions.checkArgument(
                commitData instanceof DFSCommitData,
                "CommitData is not the expected %s",
                commitData,
                DFSCommitData.class.getName());
        DFSCommitData dfsCommitData = (DFSCommitData) commitData;
        // A create accepts a missing parent, and a rename does not make one.
        fs.mkdirs(new Path(dfsCommitData.dst()).getParent());
        // renameFile replaces any existing file at the destination; a false result, such as when
        // the old file could not be moved aside, becomes an IOException.
        boolean success = renameFile(new Path(dfsCommitData.tmp()), new Path(dfsCommitData.dst()));
        if (!success) {
            throw new IOException(String.format("Failed to commit file, commit data: %s", dfsCommitData));
        }
        // The checksum is read from a fresh status of the committed file, so it is MAGIC_CHECKSUM
        // when the file system gives none.
        return getFileStatus(dfsCommitData.dst()).checksum();
    }

    @Override
    public void abortFile(CommitData commitData) throws IOException {
        checkState();
        Preconditions.checkArgument(
                commitData instanceof DFSCommitData,
                "CommitData is not the expected %s",
                commitData,
                DFSCommitData.class.getName());
        DFSCommitData dfsCommitData = (DFSCommitData) commitData;
        LOG.info("Start to abort file, commit data: {}", dfsCommitData);
        Path tmpSrc = new Path(dfsCommitData.tmp());
        // delete returns false both on failure and when the temp file is already gone, so only a
        // temp file that still exists counts as a failed abort.
        boolean success = fs.delete(tmpSrc, false);
        if (!success && fs.exists(tmpSrc)) {
            throw new IOException(String.format("Failed to abort file %s", dfsCommitData.tmp()));
        }
    }

    private static Path newUniqueTmpPath(Path parent) {
        return new Path(parent, String.format("%s.tmp", UUIDUtils.random()));
    }

    private boolean renameFile(Path src, Path dst) throws IOException {
        Preconditions.checkArgument(!src.equals(dst), "Src path %s should be different with the dest path %s", src, dst);
        // HDFS replaces the destination in one rename with OVERWRITE; that call throws instead of
        // returning false, so reaching the return means it succeeded.
        if (fs instanceof DistributedFileSystem) {
            DistributedFileSystem dfs = (DistributedFileSystem) fs;
            dfs.rename(src, dst, Options.Rename.OVERWRITE);
            return true;
        }
        // On other file systems a missing destination makes getFileStatus throw
        // FileNotFoundException, and a plain rename is enough.
        try {
            fs.getFileStatus(dst);
        } catch (FileNotFoundException ignore) {
            return fs.rename(src, dst);
        }
        // Otherwise the existing destination is moved to a unique name in its own folder to free
        // the name for src.
        Path dstBackupPath = newUniqueTmpPath(dst.getParent());
        LOG.debug("Backup the existing destination file {} to a temporary file {}", dst, dstBackupPath);
        if (fs.rename(dst, dstBackupPath)) {
            boolean success = false;
            try {
                success = fs.rename(src, dst);
            } finally {
                if (success) {
                    fs.delete(dstBackupPath, false);
                } else {
                    fs.rename(dstBackupPath, dst);
                }
            }
            return success;
        }
        // The old file could not be moved aside, so nothing changed.
        return false;
    }

    @Override
    public FileStatus getFileStatus(final String path) throws IOException {
        checkState();
        org.apache.hadoop.fs.FileStatus fileStatus = fs.getFileStatus(new Path(path));
        return FileStatus.of(fileStatus, getFileChecksum(fileStatus), blockSize, replication);
    }

    @Override
    public Iterator<FileStatus> list(final String path, boolean recursive) throws IOException {
        checkState();
        // Listings are walked breadth first: the queue holds directory iterators still to read,
        // starting with path's own, and cur is the one being drained.
        List<RemoteIterator<org.apache.hadoop.fs.FileStatus>> queue = new ArrayList<>();
        RemoteIterator<org.apache.hadoop.fs.FileStatus> iter = fs.listStatusIterator(new Path(path));
        queue.add(iter);
        return new Iterator<FileStatus>() {
            RemoteIterator<org.apache.hadoop.fs.FileStatus> cur = null;

            @Override
            public boolean hasNext() {
                try {
                    // Exhausted iterators are dropped until one has an entry or the queue is
                    // empty; Hadoop's IOException is rethrown unchecked because Iterator cannot
                    // declare it.
                    while (cur == null || !cur.hasNext()) {
                        if (queue.isEmpty()) {
                            return false;
                        }
                        cur = queue.remove(0);
                    }
                    return true;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public FileStatus next() {
                try {
                    if (!hasNext()) {
                        throw new NoSuchElementException("No more elements.");
                    }
                    org.apache.hadoop.fs.FileStatus status = cur.next();
                    FileStatus entry =
                            FileStatus.of(status, getFileChecksum(status), blockSize, replication);
                    // Each directory returned in recursive mode queues its own listing at the end,
                    // so its entries come after all entries of listings queued before it.
                    if (recursive && entry.isDir()) {
                        queue.add(fs.listStatusIterator(new Path(entry.src())));
                    }
                    return entry;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    @Override
    public void mkdirs(final String path) throws IOException {
        checkState();
        boolean result = fs.mkdirs(new Path(path));
        if (!result) {
            throw new IOException(String.format("Failed to mkdirs %s", path));
        }
    }

    @Override
    public void rename(final String src, final String dst) throws IOException {
        checkState();
        // Unlike renameFile, this is one plain fs.rename with no backup step; a false result
        // becomes an IOException.
        boolean result = fs.rename(new Path(src), new Path(dst));
        if (!result) {
            throw new IOException(String.format("Failed to rename src %s to dst %s", src, dst));
        }
    }

    @Override
    public boolean delete(final String path, final boolean recursive) throws IOException {
        checkState();
        // Hadoop's result is returned as is, so false is not treated as an error here.
        return fs.delete(new Path(path), recursive);
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first caller release and null fs, even under concurrent
        // calls.
        if (closed.compareAndSet(false, true) && this.fs != null) {
            this.fs.close();
            this.fs = null;
        }
    }

    /**
     * Directories, and files for which the file system returns no checksum, both get
     * Constants.MAGIC_CHECKSUM.
     */
    private byte[] getFileChecksum(org.apache.hadoop.fs.FileStatus fileStatus) throws IOException {
        if (fileStatus.isDirectory()) {
            return Constants.MAGIC_CHECKSUM;
        }
        FileChecksum fileChecksum = fs.getFileChecksum(fileStatus.getPath());
        if (fileChecksum != null) {
            return fileChecksum.getBytes();
        }
        return Constants.MAGIC_CHECKSUM;
    }

    interface FileCommitter {
        void commit(CommitData commitData) throws IOException;
    }
}
