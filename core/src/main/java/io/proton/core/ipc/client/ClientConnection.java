package io.proton.core.ipc.client;

import io.proton.common.util.Endpoint;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;

import java.io.Closeable;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;

/**
 * A connection to one server endpoint that carries many requests at once; responses are matched
 * to their requests by request id.
 */
public interface ClientConnection extends Closeable {

  SocketAddress localAddress();

  SocketAddress remoteAddress();

  /** The server endpoint this connection was opened to. */
  Endpoint endpoint();

  /** Completes the pending request with the response's request id. */
  void setRpcResponse(RpcResponse response);

  /** Fails every pending request, as when the connection breaks. */
  void setThrowable(Throwable throwable);

  /** Sends the request; the future completes with its response or fails. */
  CompletableFuture<RpcResponse> sendRequest(RpcRequest request);

  /**
   * Once this is false, the pool closes the connection and opens a replacement on the next lease
   * of its slot.
   */
  boolean isActive();

  /** Names the connection in logs by its two socket ends. */
  default String connectionId() {
    return String.format("%s->%s", localAddress(), remoteAddress());
  }
}
