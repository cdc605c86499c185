package io.proton.core.ipc.codec;

import io.proton.core.ipc.RpcRequest;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufOutputStream;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.handler.codec.MessageToByteEncoder;

import java.io.OutputStream;

/**
 * Writes a request as the payload of one frame: the length-delimited RequestHeader, then the
 * request message. It also leaves the response prototype on the channel, under the request id,
 * for {@link RpcResponseDecoder} to parse the matching response body.
 */
public class RpcRequestEncoder extends MessageToByteEncoder<RpcRequest> {

  public RpcRequestEncoder() {
    super(RpcRequest.class);
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, RpcRequest request, ByteBuf out) throws Exception {
    // The prototype is stored before the bytes are written, so it is in the map before any
    // response can arrive.
    if (request.responsePrototype() != null) {
      RpcResponseDecoder.prototypes(ctx.channel())
          .put(request.header().getRequestId(), request.responsePrototype());
    }
    try (OutputStream os = new ByteBufOutputStream(out)) {
      // The header carries a length prefix, so the decoder knows where it ends; the message fills
      // the rest of the frame without a prefix.
      request.header().writeDelimitedTo(os);
      request.message().writeTo(os);
    }
  }
}
