// Stand-in for the TOS SDK's client-side failure: the request could not be made or its content not
// be read (an I/O error of the stand-in's directory, a short request body, bad arguments).
package io.proton.shaded.com.volcengine.tos;

public class TosClientException extends TosException {
    public TosClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
