/*
 * Defines the metadata operations clients use to query file status and block placement and to
 * change the namespace, each able to throw IOException. It extends Closeable, so callers close an
 * instance when done.
 */
package io.proton.core.meta.client;

import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public interface Meta extends Closeable {

    FileStatus getFileStatus(String src) throws IOException;

    /**
     * The FileStatus overload lets a caller reuse a status it already holds instead of looking it
     * up again.
     */
    List<BlockInfo> getBlocks(String src, long offset, long length) throws IOException;

    List<BlockInfo> getBlocks(FileStatus fileStatus, long offset, long length) throws IOException;

    void commitFile(String src, int mode, boolean createParent, CommitData commitData, long totalBytes) throws IOException;

    void delete(String src, boolean recursive) throws IOException;

    boolean mkdirs(String src, int mode) throws IOException;

    Iterator<FileStatus> list(String src) throws IOException;

    void rename(String src, String dst) throws IOException;
}
