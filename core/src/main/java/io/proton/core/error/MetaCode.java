/*
 * Defines the metadata-server error codes, each pairing a numeric code from 10000 upward with a
 * fixed message. A code travels as a ReturnCode: returnCode() builds one from the pair, and the
 * valueOf overloads map an int or a ReturnCode back to the constant.
 */
package io.proton.core.error;

public enum MetaCode {

  INTERNAL_ERROR(10000, "MetaServer internal error"),

  ILLEGAL_ARG(10001,"Illegal argument"),

  ALREADY_EXISTS(10002, "Already exists"),

  NOT_EXISTS(10003, "Not exists"),

  NOT_FILE(10004, "Not a file"),

  NOT_DIR(10005, "Not a directory"),

  PARENT_NOT_DIR(10006, "Parent not a directory"),

  DIR_NOT_EMPTY(10007, "Directory is not empty"),

  RETRY_EXHAUSTED(10008, "Retry exhausted"),

  CANNOT_RETRY(10009, "Cannot retry"),

  WRONG_COMMIT_STATE(10010, "Wrong commit state"),

  CANNOT_RENAME(10011, "Cannot rename"),

  BACKEND_FS_ERR(10012, "Backend filesystem error"),

  INCOMPATIBLE_CONSISTENCY(10013, "Namespace consistency is incompatible"),

  UNSUPPORTED_OPERATION(10014, "Unsupported operation."),

  DATASERVER_NOT_FOUND(10015, "Data server is not found.");

  private final int code;

  private final String message;

  MetaCode(int code, String message) {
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
   * Scans every constant for an equal code, so a value no constant carries, such as 10016, ends in
   * IllegalStateException rather than null.
   */
  public static MetaCode valueOf(int code) {
    for (MetaCode metaCode : values()) {
      if (metaCode.code == code) {
        return metaCode;
      }
    }
    throw new IllegalStateException("Unknown code: " + code);
  }

  /**
   * Looks up only the numeric part of the ReturnCode and fails the same way on an unknown code.
   */
  public static MetaCode valueOf(ReturnCode code) {
    return valueOf(code.code());
  }

  public ReturnCode returnCode() {
    return ReturnCode.of(code, message);
  }

  @Override
  public String toString() {
    // Builds a new ReturnCode on each call and uses its text.
    return returnCode().toString();
  }
}
