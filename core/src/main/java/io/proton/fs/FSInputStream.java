package io.proton.fs;

import java.io.IOException;

/**
 * Adapts a backend file system's input stream to Hadoop's, so that CoreFileSystem can hand it out
 * inside an FSDataInputStream.
 */
public class FSInputStream extends org.apache.hadoop.fs.FSInputStream {
  /**
   * Every call delegates to this stream; this class keeps no position or buffer of its own.
   */
  private final io.proton.core.bfs.FSInputStream in;

  public FSInputStream(io.proton.core.bfs.FSInputStream in) {
    this.in = in;
  }

  @Override
  public void seek(long pos) throws IOException {
    in.seek(pos);
  }

  @Override
  public long getPos() throws IOException {
    // The position is whatever the backend stream reports, so seek and read must keep it current.
    return in.pos();
  }

  /**
   * A backend stream has a single source.
   */
  @Override
  public boolean seekToNewSource(long targetPos) {
    return false;
  }

  @Override
  public int read() throws IOException {
    return in.read();
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    return in.read(buf, off, len);
  }

  @Override
  public int read(long position, byte[] buf, int off, int len) throws IOException {
    return in.read(position, buf, off, len);
  }

  @Override
  public long skip(long n) throws IOException {
    return in.skip(n);
  }

  @Override
  public int available() throws IOException {
    return in.available();
  }

  @Override
  public void close() throws IOException {
    // Closing this adapter closes the backend stream as well.
    in.close();
  }
}
