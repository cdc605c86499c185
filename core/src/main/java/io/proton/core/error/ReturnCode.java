package io.proton.core.error;

import java.util.Objects;

/**
 * A numeric code and its message, as carried in an RPC response header. Codes fall in ranges by
 * origin: common codes (CommonCode) up to MAX_COMMON_CODE, meta codes (MetaCode, the 10000 range)
 * up to MAX_META_CODE, data server codes up to MAX_DATA_CODE. Equality uses the code only.
 */
public final class ReturnCode {
  public static final int MAX_COMMON_CODE = 9999;
  public static final int MAX_META_CODE = 19999;
  public static final int MAX_DATA_CODE = 29999;

  private final int code;
  private final String message;

  /**
   * Private; instances come only from of, which allocates a new one on every call.
   */
  private ReturnCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public static ReturnCode of(int code, String message) {
    return new ReturnCode(code, message);
  }

  public int code() {
    return code;
  }

  public String message() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReturnCode)) {
      return false;
    }
    // Messages are ignored, so ReturnCode.of(1, "x") equals
    // CommonCode.INTERNAL_ERROR.returnCode().
    return code == ((ReturnCode) o).code;
  }

  @Override
  public int hashCode() {
    // Hashes the code alone, in line with equals.
    return Objects.hashCode(code);
  }

  @Override
  public String toString() {
    return "[" + code + "] " + message;
  }
}
