package io.proton.core.ipc.client;

import io.proton.core.ipc.RpcResponse;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last inbound handler of a client channel: hands decoded responses to the connection, and
 * fails the connection's pending requests when the channel errs or closes.
 */
public class ClientHandler extends SimpleChannelInboundHandler<RpcResponse> {
  private static final Logger LOG = LoggerFactory.getLogger(ClientHandler.class);

  private final ClientConnection conn;

  public ClientHandler(ClientConnection conn) {
    this.conn = conn;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, RpcResponse response) {
    try {
      // Runs on the connection's event loop, for each decoded response in turn.
      conn.setRpcResponse(response);
    } catch (RuntimeException e) {
      // A late reply to a request that timed out must not fail the other pending requests.
      LOG.warn("Dropped a response on {}: {}", conn, e.getMessage());
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    LOG.warn("Connection {} failed, closing it", conn, cause);
    // Pending requests are failed with the real cause before the close, which triggers
    // channelInactive and its generic closed-connection error.
    conn.setThrowable(cause);
    ctx.close();
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // Runs before the event is passed down the pipeline.
    conn.setThrowable(new IOException("Connection closed: " + conn.endpoint()));
    super.channelInactive(ctx);
  }
}
