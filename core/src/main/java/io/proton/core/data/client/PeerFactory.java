/*
 * Each call opens one new socket for the endpoint and gives it to the returned Peer; if setup
 * fails, the socket is closed and the IOException is rethrown unchanged.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.common.util.CommonUtils;
import io.proton.core.data.peer.Peer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The default peer factory: a plain TCP socket to the data server's transfer port, with the
 * client's data connect and read timeouts.
 */
public class PeerFactory implements ConnFactory<Endpoint, Peer> {
  private final int connectTimeoutMs;
  private final int readTimeoutMs;

  public PeerFactory(Conf conf) {
    this.connectTimeoutMs = conf.get(ConfKeys.CLIENT_DATA_CONNECT_TIMEOUT_MS);
    this.readTimeoutMs = conf.get(ConfKeys.CLIENT_DATA_READ_TIMEOUT_MS);
  }

  @Override
  public Peer create(Endpoint endpoint) throws IOException {
    Socket socket = new Socket();
    try {
      // Disables Nagle's algorithm, so a short request is sent at once instead of waiting to be
      // merged with later bytes.
      socket.setTcpNoDelay(true);
      // Set before connect so that every later blocking read fails with SocketTimeoutException
      // after readTimeoutMs; in Java, 0 means wait forever.
      socket.setSoTimeout(readTimeoutMs);
      socket.connect(new InetSocketAddress(endpoint.host(), endpoint.port()), connectTimeoutMs);
      return new Peer(endpoint, socket);
    } catch (IOException e) {
      // Until the Peer exists, nothing else owns the socket, so it is closed here to free its
      // descriptor.
      CommonUtils.runQuietly(socket::close);
      throw e;
    }
  }
}
