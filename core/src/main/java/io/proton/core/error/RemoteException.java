package io.proton.core.error;

/**
 * A failure a server reported in its response, kept with the server's return code so clients can
 * tell retryable and typed errors apart. Deliberately not an IOException: it travels as the cause
 * of a ServiceException and is mapped by its code.
 */
public class RemoteException extends Exception {
  private final ReturnCode returnCode;

  public RemoteException(ReturnCode returnCode) {
    // Takes the message from the code, so getMessage and the code's message agree.
    this(returnCode, returnCode.message());
  }

  public RemoteException(ReturnCode returnCode, String message) {
    super(message);
    this.returnCode = returnCode;
  }

  public ReturnCode returnCode() {
    return returnCode;
  }

  @Override
  public String toString() {
    // Uses the runtime class name, so a subclass prints its own name, followed by e.g. "[1]
    // Internal error".
    return getClass().getName() + ": [" + returnCode.code() + "] " + getMessage();
  }
}
