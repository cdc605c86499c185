package io.proton.core.error;

import java.io.IOException;

/**
 * A failure on the data server side, with a code in the data range (above MAX_META_CODE, up to
 * ReturnCode.MAX_DATA_CODE) that the server sends back in its response header.
 */
public class DataException extends IOException {
  /**
   * Its code lies in the data range, above MAX_META_CODE.
   */
  public static final ReturnCode ILLEGAL_ARG = ReturnCode.of(20001, "Illegal argument");

  private final ReturnCode returnCode;

  public DataException(ReturnCode returnCode, String message) {
    // This message stands apart from the ReturnCode's own message, which is kept as given.
    super(message);
    this.returnCode = returnCode;
  }

  public ReturnCode returnCode() {
    return returnCode;
  }
}
