/*
 * Callbacks a traversal uses to tell directories from files, list a directory's children and
 * handle each entry.
 */
package io.proton.common.files;

import java.io.IOException;
import java.util.Iterator;

public interface FileVisitor<T> {
    boolean isDir(T file) throws IOException;

    Iterator<T> listDir(T dir) throws IOException;

    void visitFile(T file) throws IOException;

    void visitDir(T file) throws IOException;
}
