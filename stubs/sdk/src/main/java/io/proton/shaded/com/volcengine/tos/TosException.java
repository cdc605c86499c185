// Stand-in for the TOS SDK's base failure: an unchecked exception that every call of the local
// stand-in client may throw.
package io.proton.shaded.com.volcengine.tos;

public class TosException extends RuntimeException {
    public TosException(String message) {
        super(message);
    }

    public TosException(String message, Throwable cause) {
        super(message, cause);
    }
}
