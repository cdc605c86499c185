/*
 * Decodes each frame into an RpcResponse: the header first, then the body. The body is parsed with
 * the response prototype that the request encoder stored in a per-channel map under the request
 * id. The map lives in a channel attribute and is created the first time either side asks for it.
 */
package io.proton.core.ipc.codec;

import io.proton.core.error.CommonCode;
import io.proton.core.ipc.RpcResponse;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufInputStream;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.handler.codec.MessageToMessageDecoder;
import io.proton.shaded.io.netty.util.AttributeKey;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.com.google.protobuf.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a frame's payload as a response: the length-delimited ResponseHeader, then, when the code
 * is OK, the body parsed with the prototype the request left on the channel.
 */
public class RpcResponseDecoder extends MessageToMessageDecoder<ByteBuf> {
  private static final Logger LOG = LoggerFactory.getLogger(RpcResponseDecoder.class);

  private static final AttributeKey<Map<String, Message>> PROTOTYPES =
      AttributeKey.valueOf(RpcResponseDecoder.class, "responsePrototypes");

  /** The response prototypes of the requests sent on the channel, by request id. */
  static Map<String, Message> prototypes(Channel channel) {
    Map<String, Message> map = channel.attr(PROTOTYPES).get();
    if (map == null) {
      map = new ConcurrentHashMap<>();
      // If two threads create a map at once, setIfAbsent keeps the first one. The other thread
      // then uses that stored map, so no prototype is lost.
      Map<String, Message> old = channel.attr(PROTOTYPES).setIfAbsent(map);
      map = old == null ? map : old;
    }
    return map;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) throws Exception {
    try (InputStream in = new ByteBufInputStream(frame)) {
      BaseProto.ResponseHeader header = BaseProto.ResponseHeader.parseDelimitedFrom(in);
      // The entry is removed for every code, so failed responses leave nothing behind in the map.
      Message prototype = prototypes(ctx.channel()).remove(header.getRequestId());
      Message body = null;
      if (header.getCode() == CommonCode.OK.code()) {
        if (prototype != null) {
          // The body is the rest of the frame after the delimited header.
          body = prototype.getParserForType().parseFrom(in);
        } else {
          LOG.warn("No response prototype for request {}, the body is dropped", header.getRequestId());
        }
      }
      // The body stays null for any non-OK code, or when no prototype was found.
      out.add(new RpcResponse(header, body));
    }
  }
}
