package io.proton.core.util;

import io.proton.core.error.DataException;

/**
 * Argument checks on the data path that fail with a DataException, so the data server can answer
 * with a data error code instead of an internal error.
 */
public class DataUtils {
  private DataUtils() {
  }

  /**
   * Like Preconditions.checkArgument; the message is formatted with String.format.
   */
  public static void checkArgument(boolean expression, String template, Object... args)
      throws DataException {
    // The message is formatted only on failure, but callers still evaluate args on every call.
    if (!expression) {
      throw new DataException(DataException.ILLEGAL_ARG, String.format(template, args));
    }
  }
}
