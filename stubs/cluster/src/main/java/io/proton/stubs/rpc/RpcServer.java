/*
 * A stand-in for the cluster's RPC server, used by the master and data server stand-ins: it
 * reads the frames the client's codecs write (a length, the RequestHeader, the request message),
 * dispatches each call through the registered generated Service's callMethod, and answers with a
 * ResponseHeader and, when OK, the response message.
 */
package io.proton.stubs.rpc;

import io.proton.core.error.CommonCode;
import io.proton.core.error.RemoteException;
import io.proton.core.error.ReturnCode;
import io.proton.core.ipc.codec.LengthBasedDecoder;
import io.proton.core.ipc.codec.LengthBasedEncoder;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.com.google.protobuf.Descriptors;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.Service;
import io.proton.shaded.io.netty.bootstrap.ServerBootstrap;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufInputStream;
import io.proton.shaded.io.netty.buffer.ByteBufOutputStream;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.proton.shaded.io.netty.channel.ChannelInitializer;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.proton.shaded.io.netty.channel.socket.SocketChannel;
import io.proton.shaded.io.netty.channel.socket.nio.NioServerSocketChannel;
import io.proton.shaded.io.netty.util.ReferenceCountUtil;
import io.proton.shaded.io.netty.util.concurrent.DefaultThreadFactory;
import io.proton.shaded.proto.generated.BaseProto;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code new RpcServer("127.0.0.1", 0).register(ServiceNames.MASTER_SERVICE, service)},
 * then {@link #start()} gives the bound port. A service fails a call with a given code through
 * {@link RpcServerController#setFailed(ReturnCode, String)} or by throwing a RemoteException; any
 * other failure answers INTERNAL_ERROR. Calls run on a worker pool, off the event loop.
 */
public class RpcServer implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(RpcServer.class);

  private final String bindHost;
  private final int port;
  private final Map<String, Service> services = new ConcurrentHashMap<>();
  private EventLoopGroup bossGroup;
  private EventLoopGroup workerGroup;
  private ExecutorService callExecutor;
  private Channel channel;

  public RpcServer(String bindHost, int port) {
    this.bindHost = bindHost;
    this.port = port;
  }

  /** Serves the generated service under the name clients send (see ServiceNames). */
  public RpcServer register(String serviceName, Service service) {
    Preconditions.checkState(channel == null, "register services before start()");
    services.put(serviceName, service);
    return this;
  }

  /** Binds and returns the bound port (a free one when constructed with port 0). */
  public synchronized int start() throws IOException {
    Preconditions.checkState(channel == null, "already started");
    bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("rpc-server-boss", true));
    workerGroup = new NioEventLoopGroup(2, new DefaultThreadFactory("rpc-server-io", true));
    callExecutor = Executors.newCachedThreadPool(new DefaultThreadFactory("rpc-server-call", true));
    try {
      channel = new ServerBootstrap()
          .group(bossGroup, workerGroup)
          .channel(NioServerSocketChannel.class)
          .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
              ch.pipeline()
                  .addLast(new LengthBasedDecoder())
                  .addLast(new LengthBasedEncoder())
                  .addLast(new CallHandler());
            }
          })
          .bind(bindHost, port).sync().channel();
    } catch (Exception e) {
      close();
      throw new IOException("Cannot bind RPC server to " + bindHost + ":" + port, e);
    }
    LOG.info("RPC server for {} listening on {}", services.keySet(), channel.localAddress());
    return port();
  }

  public int port() {
    Preconditions.checkState(channel != null, "not started");
    return ((InetSocketAddress) channel.localAddress()).getPort();
  }

  @Override
  public synchronized void close() {
    if (channel != null) {
      channel.close().syncUninterruptibly();
    }
    if (bossGroup != null) {
      bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
      workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
      callExecutor.shutdownNow();
    }
  }

  private class CallHandler extends ChannelInboundHandlerAdapter {
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      BaseProto.RequestHeader header;
      Service service;
      Descriptors.MethodDescriptor method;
      Message request;
      try (InputStream in = new ByteBufInputStream((ByteBuf) msg)) {
        header = BaseProto.RequestHeader.parseDelimitedFrom(in);
        service = services.get(header.getServiceName());
        if (service == null) {
          reply(ctx, header, CommonCode.UNKNOWN_SERVICE.code(), "Unknown service: " + header.getServiceName(), null);
          return;
        }
        method = service.getDescriptorForType().findMethodByName(header.getMethodName());
        if (method == null) {
          reply(ctx, header, CommonCode.UNKNOWN_METHOD.code(), "Unknown method: " + header.getMethodName(), null);
          return;
        }
        request = service.getRequestPrototype(method).getParserForType().parseFrom(in);
      } catch (IOException e) {
        LOG.warn("Dropping an unreadable request frame", e);
        ctx.close();
        return;
      } finally {
        ReferenceCountUtil.release(msg);
      }
      callExecutor.execute(() -> call(ctx, header, service, method, request));
    }

    private void call(ChannelHandlerContext ctx, BaseProto.RequestHeader header, Service service,
                      Descriptors.MethodDescriptor method, Message request) {
      RpcServerController controller = new RpcServerController();
      AtomicBoolean answered = new AtomicBoolean();
      try {
        service.callMethod(method, controller, request, response -> {
          if (!answered.compareAndSet(false, true)) {
            return;
          }
          if (controller.failed()) {
            reply(ctx, header, controller.code().code(), controller.errorText(), null);
          } else if (response == null) {
            reply(ctx, header, CommonCode.INTERNAL_ERROR.code(), "No response from " + method.getFullName(), null);
          } else {
            reply(ctx, header, CommonCode.OK.code(), "", response);
          }
        });
      } catch (Throwable t) {
        if (answered.compareAndSet(false, true)) {
          LOG.debug("Call {} failed", method.getFullName(), t);
          ReturnCode code = t instanceof RemoteException
              ? ((RemoteException) t).returnCode() : CommonCode.INTERNAL_ERROR.returnCode();
          String text = header.getDebug() ? Throwables.getStackTraceAsString(t) : String.valueOf(t.getMessage());
          reply(ctx, header, code.code(), text, null);
        }
      }
    }

    private void reply(ChannelHandlerContext ctx, BaseProto.RequestHeader request, int code,
                       String message, Message body) {
      BaseProto.ResponseHeader header = BaseProto.ResponseHeader.newBuilder()
          .setRequestId(request.getRequestId())
          .setCode(code)
          .setMessage(message == null ? "" : message)
          .build();
      ByteBuf buf = ctx.alloc().buffer();
      try (OutputStream os = new ByteBufOutputStream(buf)) {
        header.writeDelimitedTo(os);
        if (body != null) {
          body.writeTo(os);
        }
      } catch (IOException e) {
        buf.release();
        throw new IllegalStateException(e);
      }
      ctx.writeAndFlush(buf);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      LOG.warn("RPC connection {} failed", ctx.channel().remoteAddress(), cause);
      ctx.close();
    }
  }
}
