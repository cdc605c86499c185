package io.proton.core.util;

import io.proton.core.error.RemoteException;
import io.proton.core.error.ReturnCode;
import io.proton.shaded.proto.generated.BaseProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a failed response into the RemoteException that ErrorUtils and RpcClientUtils read by
 * its return code.
 */
public class ResponseUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ResponseUtils.class);

  private ResponseUtils() {
  }

  /**
   * With debug on, the server sent its stack trace as the message; it is logged here as well.
   */
  public static RemoteException toRemoteException(BaseProto.ResponseHeader header, boolean debug) {
    // Without debug nothing is logged here; the caller decides what to do with the exception.
    if (debug) {
      LOG.warn("Remote call [{}] failed with code {}: {}", header.getRequestId(), header.getCode(),
          header.getMessage());
    }
    // Code and message go into the ReturnCode. The request id appears only in the debug log.
    return new RemoteException(ReturnCode.of(header.getCode(), header.getMessage()));
  }
}
