package io.proton.fs;

import io.proton.core.bfs.FSOutputStream;
import io.proton.core.meta.client.Meta;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CoreFileSystem's output stream. Data goes to the backend's temporary output; close makes the
 * file visible at its path by committing that output through the meta client, unless the backend
 * stream commits itself.
 */
public class CoreFSOutputStream extends OutputStream {
  private final FSOutputStream out;
  private final Meta metaClient;
  private final String path;
  private final int mode;
  private final boolean createParent;
  /**
   * Once set, writes and flush throw and close returns at once.
   */
  private boolean closed = false;

  public CoreFSOutputStream(FSOutputStream out, Meta metaClient, String path, int mode,
                            boolean createParent) {
    this.out = out;
    this.metaClient = metaClient;
    this.path = path;
    this.mode = mode;
    this.createParent = createParent;
  }

  @Override
  public void write(int b) throws IOException {
    checkNotClosed();
    out.write(b);
  }

  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    checkNotClosed();
    out.write(buf, off, len);
  }

  @Override
  public void flush() throws IOException {
    checkNotClosed();
    out.flush();
  }

  /**
   * Repeated calls are ignored. The backend output is closed before its commit data is read, and
   * the byte count is taken after close so that buffered bytes are counted.
   */
  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }
    // The flag is set before the backend close, so a failing close or commit is not retried by a
    // later call.
    closed = true;
    out.close();
    if (!out.autoCommit()) {
      // The path, mode and createParent given at construction are passed unchanged to the commit.
      metaClient.commitFile(path, mode, createParent, out.commitData(), out.pos());
    }
  }

  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream is closed: " + path);
    }
  }
}
