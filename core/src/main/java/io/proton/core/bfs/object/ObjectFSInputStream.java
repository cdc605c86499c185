package io.proton.core.bfs.object;

import io.proton.core.bfs.hadoop.DFSInputStream;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * The backend input stream of an object file, over the RawFileSystem's stream of it; a Hadoop
 * stream like any other backend's.
 */
public class ObjectFSInputStream extends DFSInputStream {

    public ObjectFSInputStream(FSDataInputStream in) {
        // Adds no behaviour beyond the DFSInputStream it extends.
        super(in);
    }
}
