package io.proton.core.ipc;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto;

/**
 * One call on the wire: the header naming the service and method, and the request message. The
 * response prototype stays on the client, to parse the body of the matching response.
 */
public class RpcRequest {
  private final BaseProto.RequestHeader header;
  private final Message message;
  private final Message responsePrototype;

  public RpcRequest(String requestId, String serviceName, String methodName, Message message,
                    int timeoutMs, boolean debug, Message responsePrototype) {
    Preconditions.checkNotNull(requestId, "requestId cannot be null");
    Preconditions.checkNotNull(message, "message cannot be null");
    // The header is built once, so the request cannot change afterwards; protobuf setters reject a
    // null serviceName or methodName.
    this.header = BaseProto.RequestHeader.newBuilder()
        .setRequestId(requestId)
        .setServiceName(serviceName)
        .setMethodName(methodName)
        .setTimeoutMs(timeoutMs)
        .setDebug(debug)
        .build();
    this.message = message;
    // May be null; the encoder then stores no prototype, and the decoder drops the response body.
    this.responsePrototype = responsePrototype;
  }

  public BaseProto.RequestHeader header() {
    return header;
  }

  public Message message() {
    return message;
  }

  public Message responsePrototype() {
    return responsePrototype;
  }

  @Override
  public String toString() {
    // The request message is left out of the string, because only header fields are printed.
    return MoreObjects.toStringHelper(this)
        .add("requestId", header.getRequestId())
        .add("service", header.getServiceName())
        .add("method", header.getMethodName())
        .toString();
  }
}
