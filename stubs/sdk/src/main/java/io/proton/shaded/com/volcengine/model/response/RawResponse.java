// Stand-in for the cloud OpenAPI SDK's RawResponse: the body of an answer, SdkError's number for
// its outcome and, on failure, the exception that tells why.
package io.proton.shaded.com.volcengine.model.response;

public class RawResponse {
    private final byte[] data;
    private final int code;
    private final Exception exception;

    public RawResponse(byte[] data, int code, Exception exception) {
        this.data = data;
        this.code = code;
        this.exception = exception;
    }

    public byte[] getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }
}
