package io.proton.core.ipc.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.common.util.UUIDUtils;
import io.proton.core.error.CommonCode;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;
import io.proton.core.util.ResponseUtils;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.protobuf.BlockingRpcChannel;
import io.proton.shaded.com.google.protobuf.Descriptors;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.proton.shaded.proto.generated.BaseProto;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client to send requests to remote proton servers
 * and get responses in a synchronous manner.
 */
public class RpcClient implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(RpcClient.class);

  // These fields can be shared by the connections.
  private final EventLoopGroup group;

  // The connection pool used to lease the connection for the specific server connection.
  private final ConnectionPool connectionPool;

  // A name to identify the specific service name.
  private final String serviceName;
  // The rpc timeout for each request to wait.
  private final int rpcTimeoutMs;
  // The local timeout for the client. It is used for test only.
  private int clientRpcTimeoutMs;
  // rpcDebug configuration
  private final boolean rpcDebugEnabled;

  public RpcClient(String serviceName, Conf conf, int numEventLoop) {
    // Each client owns its own event loop group, and close() shuts it down with the pool.
    this.group = new NioEventLoopGroup(numEventLoop, ThreadPools.newDaemonThreadFactory(serviceName + "-netty-client-nio"));
    // Connections are created lazily by the pool per endpoint and share this client's event loop
    // group.
    this.connectionPool = new ConnectionPool((e) -> new NettyClientConnection(conf, e, group), conf);
    this.serviceName = serviceName;
    this.rpcTimeoutMs = conf.get(ConfKeys.CLIENT_RPC_TIMEOUT);
    this.clientRpcTimeoutMs = rpcTimeoutMs;
    this.rpcDebugEnabled = conf.get(ConfKeys.CLIENT_RPC_DEBUG);
  }

  public BlockingRpcChannel createRpcChannel(Endpoint endpoint) {
    return new RpcChannel(endpoint);
  }

  @VisibleForTesting
  void setClientRpcTimeoutMs(int clientRpcTimeoutMs) {
    this.clientRpcTimeoutMs = clientRpcTimeoutMs;
  }

  private ClientConnection accessConn(Endpoint endpoint) throws ServiceException {
    try {
      return this.connectionPool.getConn(endpoint);
    } catch (Exception e) {
      throw new ServiceException("Cannot lease connection from the pool.", e);
    }
  }

  @Override
  public void close() throws IOException {
    CommonUtils.runQuietly(this.connectionPool::shutdown);
    CommonUtils.runQuietly(this.group::shutdownGracefully);
  }

  private class RpcChannel implements BlockingRpcChannel {
    private final Endpoint endpoint;

    RpcChannel(Endpoint endpoint) {
      this.endpoint = endpoint;
    }

    @Override
    public Message callBlockingMethod(Descriptors.MethodDescriptor method,
                                      RpcController controller,
                                      Message request,
                                      Message responsePrototype) throws ServiceException {
      // Used only for the debug timing log below.
      long startTs = System.currentTimeMillis();
      // A fresh random id per call keys the pending future on the shared connection.
      String requestId = UUIDUtils.random();
      ClientConnection conn = accessConn(endpoint);

      RpcResponse response;
      try {
        CompletableFuture<RpcResponse> future = conn.sendRequest(
                new RpcRequest(requestId, serviceName, method.getName(),
                        request, rpcTimeoutMs, rpcDebugEnabled, responsePrototype));
        // The wait uses the local timeout, while rpcTimeoutMs travels in the request for the
        // server. A call that is not answered in time is cancelled, which takes its entry out of
        // the connection's task map.
        try {
          response = future.get(clientRpcTimeoutMs, TimeUnit.MILLISECONDS);
        } finally {
          future.cancel(false);
        }
        LOG.debug("Finished to call remote request {}, time elapsed {}ms",
                request, System.currentTimeMillis() - startTs);
      } catch (Exception e) {
        // Timeout, interruption, connection failure and send failure all become ServiceException,
        // tagged with the requestId for tracing.
        throw new ServiceException(String.format("Remote call [%s] error", requestId), e);
      }

      BaseProto.ResponseHeader header = response.header();
      // We need to check the server error code at first.
      if (header.getCode() != CommonCode.OK.code()) {
        throw new ServiceException(String.format("Remote call [%s] error", requestId),
                ResponseUtils.toRemoteException(header, rpcDebugEnabled));
      }
      // Otherwise, we return the success result.
      return response.body();
    }
  }
}
