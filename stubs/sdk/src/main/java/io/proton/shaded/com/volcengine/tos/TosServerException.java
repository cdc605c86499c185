// Stand-in for the TOS SDK's server-side failure: the local stand-in store refused the request
// with an HTTP status code, an error code (e.g. NoSuchKey) and, for some conflicts, an "ec" value.
package io.proton.shaded.com.volcengine.tos;

public class TosServerException extends TosException {
    private final int statusCode;
    private final String code;
    private final String ec;

    public TosServerException(int statusCode, String code, String ec, String message, String requestID) {
        super(String.format("statusCode=%d, code=%s, ec=%s, message=%s, requestID=%s",
                statusCode, code, ec == null ? "" : ec, message, requestID));
        this.statusCode = statusCode;
        this.code = code;
        this.ec = ec == null ? "" : ec;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getCode() {
        return code;
    }

    /** The detailed error code, or "" when the failure has none. */
    public String getEc() {
        return ec;
    }
}
