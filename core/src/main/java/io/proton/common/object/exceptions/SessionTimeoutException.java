/*
 * Checked IOException for a session timeout, carrying only a message.
 */
package io.proton.common.object.exceptions;

import java.io.IOException;

public class SessionTimeoutException extends IOException {
  public SessionTimeoutException(String msg) {
    super(msg);
  }
}
