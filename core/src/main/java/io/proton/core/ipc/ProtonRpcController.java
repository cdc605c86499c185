package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;

/**
 * The controller handed to the generated blocking stubs. Failures reach the caller as
 * ServiceException from the RPC channel, so the controller itself carries no per-call state.
 */
public class ProtonRpcController implements RpcController {
  /** Shared by every call; it is never failed or cancelled. */
  public static final ProtonRpcController DEFAULT = new ProtonRpcController();

  /**
   * Volatile, so a failure set on one thread is seen by failed() on another.
   */
  private volatile String errorText;

  @Override
  public void reset() {
    this.errorText = null;
  }

  @Override
  public boolean failed() {
    return errorText != null;
  }

  @Override
  public String errorText() {
    return errorText;
  }

  @Override
  public void startCancel() {
    // Cancelling is not supported, so this throws instead of doing nothing.
    throw new UnsupportedOperationException("Cancelling a call is not supported");
  }

  @Override
  public void setFailed(String reason) {
    this.errorText = reason;
  }

  @Override
  public boolean isCanceled() {
    // Always false, as startCancel never succeeds.
    return false;
  }

  @Override
  public void notifyOnCancel(RpcCallback<Object> callback) {
    throw new UnsupportedOperationException("Cancelling a call is not supported");
  }
}
