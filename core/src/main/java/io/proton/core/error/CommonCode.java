package io.proton.core.error;

/**
 * Codes any server may answer, below ReturnCode.MAX_COMMON_CODE; OK is the only success. The
 * failures of the RPC layer itself (internal error, network, timeout, full call queue) may be
 * retried by the client.
 */
public enum CommonCode {

  /**
   * These numbers are matched against codes read from response headers, so each must keep its
   * value.
   */
  OK(0, "OK"),

  INTERNAL_ERROR(1, "Internal error"),

  NETWORK_ERROR(2, "Network error"),

  CALL_TIMEOUT(3, "Call timeout"),

  CALL_QUEUE_FULL(4, "Call queue is full"),

  UNKNOWN_SERVICE(5, "Unknown service"),

  UNKNOWN_METHOD(6, "Unknown method");

  private final int code;

  private final String message;

  CommonCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int code() {
    return code;
  }

  public String message() {
    return message;
  }

  /**
   * A code not in the table throws IllegalStateException, as MetaCode does.
   */
  public static CommonCode valueOf(int code) {
    // A linear scan over the few constants.
    for (CommonCode commonCode : values()) {
      if (commonCode.code == code) {
        return commonCode;
      }
    }
    // Codes of the meta and data ranges, above MAX_COMMON_CODE, end here too.
    throw new IllegalStateException("Unknown code: " + code);
  }

  /**
   * Only the numeric code is matched; the message carried by the ReturnCode is ignored.
   */
  public static CommonCode valueOf(ReturnCode code) {
    return valueOf(code.code());
  }

  /**
   * Builds a new ReturnCode on each call; it equals any ReturnCode with the same code, whatever
   * its message.
   */
  public ReturnCode returnCode() {
    return ReturnCode.of(code, message);
  }

  @Override
  public String toString() {
    // Prints as "[code] message", e.g. "[4] Call queue is full".
    return returnCode().toString();
  }
}
