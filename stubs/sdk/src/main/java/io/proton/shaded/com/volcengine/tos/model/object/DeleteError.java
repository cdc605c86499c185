// Stand-in for the TOS SDK's DeleteError: a key that a batch delete could not delete, with the
// error code and message, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class DeleteError extends GenericOutput {
    private final String key;
    private final String code;
    private final String message;

    public DeleteError(String key, String code, String message) {
        this.key = key;
        this.code = code;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
