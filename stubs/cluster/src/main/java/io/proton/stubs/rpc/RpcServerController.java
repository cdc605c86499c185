/*
 * Part of the RPC server stand-in: the controller handed to a service's callMethod, through which
 * the service fails a call with a return code.
 */
package io.proton.stubs.rpc;

import io.proton.core.error.CommonCode;
import io.proton.core.error.ReturnCode;
import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;

/**
 * A failed call is answered with {@link #code()} and the error text, and no body.
 */
public class RpcServerController implements RpcController {
  private volatile ReturnCode code;
  private volatile String errorText;

  /** Fails the call with the given code; the service then calls done with null. */
  public void setFailed(ReturnCode code, String reason) {
    this.code = code;
    this.errorText = reason;
  }

  @Override
  public void setFailed(String reason) {
    setFailed(CommonCode.INTERNAL_ERROR.returnCode(), reason);
  }

  public ReturnCode code() {
    return code;
  }

  @Override
  public boolean failed() {
    return code != null;
  }

  @Override
  public String errorText() {
    return errorText;
  }

  @Override
  public void reset() {
    code = null;
    errorText = null;
  }

  @Override
  public void startCancel() {
  }

  @Override
  public boolean isCanceled() {
    return false;
  }

  /**
   * Drops the callback, which protobuf's contract runs exactly once, canceled or not.
   */
  @Override
  public void notifyOnCancel(RpcCallback<Object> callback) {
  }
}
