/*
 * Keeps one Netty TCP connection to a server and lets many requests be in flight on it at once,
 * matching each response to its caller by request id. The constructor connects and blocks until
 * the socket is open. sendRequest stores a future under the request id in the shared tasks map
 * before writing. setRpcResponse completes the future that matches a response, and setThrowable
 * fails every future still open. Each future takes itself out of the map once it completes,
 * whether it succeeded, failed or was cancelled.
 */
package io.proton.core.ipc.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;
import io.proton.core.ipc.codec.LengthBasedDecoder;
import io.proton.core.ipc.codec.LengthBasedEncoder;
import io.proton.core.ipc.codec.RpcRequestEncoder;
import io.proton.core.ipc.codec.RpcResponseDecoder;
import io.proton.core.util.ConnUtils;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.io.netty.bootstrap.Bootstrap;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.ChannelInitializer;
import io.proton.shaded.io.netty.channel.ChannelOption;
import io.proton.shaded.io.netty.channel.ChannelPipeline;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.socket.SocketChannel;
import io.proton.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.proton.shaded.io.netty.handler.logging.LogLevel;
import io.proton.shaded.io.netty.handler.logging.LoggingHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Netty based {@link ClientConnection} implementation.
 */
public class NettyClientConnection implements ClientConnection {
  private static final Logger LOG = LoggerFactory.getLogger(NettyClientConnection.class);

  /**
   * Passed to Netty as the connect timeout, in milliseconds.
   */
  private final int connectTimeout;
  private final Channel channel;

  private final Endpoint endpoint;

  // There may be multiple pending requests with different request-id at the same time.
  // The requestId acts as the task id to distinguish different requests.
  private final Map<String, CompletableFuture<RpcResponse>> tasks = Maps.newConcurrentMap();

  public NettyClientConnection(Conf conf, Endpoint endpoint, EventLoopGroup group)
          throws IOException {
    // Must be set before the channel is created, because createInetSocketChannel reads this field.
    // The endpoint field is still null at that point.
    this.connectTimeout = conf.get(ConfKeys.RPC_CLIENT_CONNECT_TIMEOUT_MS);
    this.channel = createInetSocketChannel(ConnUtils.toSocketAddress(endpoint), group);
    this.endpoint = endpoint;
  }


  /**
   * Any connect failure or interrupt while waiting reaches the caller as an IOException, so a
   * constructed connection always has a connected channel.
   */
  protected Channel createInetSocketChannel(InetSocketAddress address,
                                            EventLoopGroup group) throws IOException {
    // create a netty client to the remote server address
    // TODO: Configurable decoder frame size?
    ChannelInitializer<SocketChannel> initializer = new ChannelInitializer<SocketChannel>() {
      @Override
      protected void initChannel(SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // Inbound bytes are first split into frames and then decoded as responses. Outbound
        // handlers run from the tail, so a request is encoded by RpcRequestEncoder and then framed
        // by LengthBasedEncoder.
        pipeline.addLast(new LengthBasedDecoder());
        pipeline.addLast(new RpcResponseDecoder());
        pipeline.addLast(new LengthBasedEncoder());
        pipeline.addLast(new RpcRequestEncoder());
        pipeline.addLast(new ClientHandler(NettyClientConnection.this));
      }
    };

    try {
      Bootstrap b = new Bootstrap();
      b.group(group)
              .channel(NioSocketChannel.class)
              .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
              .handler(new LoggingHandler(LogLevel.INFO))
              .handler(initializer);

      // Start the client.
      return b.connect(address).sync().channel();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public SocketAddress localAddress() {
    return this.channel.localAddress();
  }

  @Override
  public SocketAddress remoteAddress() {
    return this.channel.remoteAddress();
  }

  @Override
  public Endpoint endpoint() {
    return endpoint;
  }

  @Override
  public void setRpcResponse(RpcResponse response) {
    String requestId = response.header().getRequestId();
    LOG.debug("Got an rpc response with requestId: {}", requestId);
    // A response whose id has no pending future, for example one that arrives after its caller
    // cancelled, throws instead of being dropped quietly.
    CompletableFuture<RpcResponse> future = tasks.get(requestId);
    if (future == null) {
      throw new RuntimeException(String.format("Cannot find the requestId: %s for response", requestId));
    }
    future.complete(response);
  }

  @Override
  public void setThrowable(Throwable throwable) {
    // Futures that are already complete are skipped, so a response that already arrived is kept.
    // All open futures get the same throwable.
    this.tasks.forEach((key, value) -> {
      if (!value.isDone()) {
        value.completeExceptionally(throwable);
      }
    });
  }

  @Override
  public CompletableFuture<RpcResponse> sendRequest(RpcRequest request) {
    CompletableFuture<RpcResponse> future = new CompletableFuture<>();
    try {
      // A closed connection is reported through the returned future, never as a thrown exception.
      ConnUtils.checkActive(this);
    } catch (IOException e) {
      future.completeExceptionally(e);
      return future;
    }

    // Registered before the write so that even a very fast response finds its future. A second
    // request with the same id would replace the first future.
    this.tasks.put(request.header().getRequestId(), future);

    // Clean the task once it is done.
    future.whenComplete((r, e) -> {
      if (e != null) {
        LOG.debug("Task complete with error: ", e);
      }
      // Runs on every kind of completion, including a cancel by the caller. This keeps the map
      // from growing with abandoned requests.
      this.tasks.remove(request.header().getRequestId());
    });

    // Send the request.
    this.channel.writeAndFlush(request).addListener(f -> {
      // If the write fails, this request fails and the whole connection is closed. Errors from
      // close are ignored.
      if (f.isCancelled()
              || !f.isSuccess()) {
        LOG.debug("Send request failed", f.cause());
        future.completeExceptionally(f.cause());
        CommonUtils.runQuietly(this::close);
      }
    });
    return future;
  }

  @Override
  public boolean isActive() {
    return this.channel.isActive();
  }

  @Override
  public void close() throws IOException {
    try {
      // Waits until the channel has finished closing.
      this.channel.close().sync();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("connection", this.connectionId())
            .add("channelId", this.channel.id().asShortText())
            .toString();
  }
}
