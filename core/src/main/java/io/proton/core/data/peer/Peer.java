package io.proton.core.data.peer;

import io.proton.common.util.Endpoint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection to a data server's transfer port; one block transfer runs on it at a time, after
 * which it can go back to the pool for the next one.
 */
public class Peer implements Closeable {
  private final Endpoint endpoint;
  private final Socket socket;
  private final InputStream in;
  private final OutputStream out;

  public Peer(Endpoint endpoint, Socket socket) throws IOException {
    this.endpoint = endpoint;
    this.socket = socket;
    // Wrapped once for the peer's life, so bytes a transfer leaves in the buffer reach the next
    // transfer on it.
    this.in = new BufferedInputStream(socket.getInputStream());
    // Writes stay buffered until out() is flushed.
    this.out = new BufferedOutputStream(socket.getOutputStream());
  }

  public Endpoint endpoint() {
    return endpoint;
  }

  public InputStream in() {
    return in;
  }

  public OutputStream out() {
    return out;
  }

  /**
   * Reflects only a local close, not the remote end hanging up.
   */
  public boolean isClosed() {
    return socket.isClosed();
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }

  @Override
  public String toString() {
    return "Peer@" + endpoint;
  }
}
