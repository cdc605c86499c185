// Stand-in for the cloud OpenAPI SDK's error codes: the success code that callers compare a
// RawResponse's code with, and the code this stand-in gives a failed HTTP exchange.
package io.proton.shaded.com.volcengine.error;

public enum SdkError {
    SUCCESS(0),
    EHTTP(1);

    private final int number;

    SdkError(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
