package io.proton.core.ipc;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto;

/**
 * A response as decoded by the client: the header with the request id and return code, and the
 * body, which is null unless the code is OK.
 */
public class RpcResponse {
  private final BaseProto.ResponseHeader header;
  private final Message body;

  /**
   * body is null when the code is not OK, or when no prototype was found for the request id.
   */
  public RpcResponse(BaseProto.ResponseHeader header, Message body) {
    this.header = header;
    this.body = body;
  }

  public BaseProto.ResponseHeader header() {
    return header;
  }

  public Message body() {
    return body;
  }

  @Override
  public String toString() {
    // Prints header fields only, never the body.
    return MoreObjects.toStringHelper(this)
        .add("requestId", header.getRequestId())
        .add("code", header.getCode())
        .add("message", header.getMessage())
        .toString();
  }
}
