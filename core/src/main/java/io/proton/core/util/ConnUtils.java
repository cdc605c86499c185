package io.proton.core.util;

import io.proton.common.util.Endpoint;
import io.proton.core.ipc.client.ClientConnection;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Helpers for client connections.
 */
public class ConnUtils {
  private ConnUtils() {
  }

  public static InetSocketAddress toSocketAddress(Endpoint endpoint) {
    // InetSocketAddress tries to resolve the host name right here. A name that does not resolve
    // gives an unresolved address rather than an exception.
    return new InetSocketAddress(endpoint.host(), endpoint.port());
  }

  /** Fails when the connection is closed, so no request is written to a dead channel. */
  public static void checkActive(ClientConnection conn) throws IOException {
    if (!conn.isActive()) {
      throw new IOException(String.format("Connection to %s is not active", conn.endpoint()));
    }
  }
}
