// Stand-in for the TOS SDK's DeleteError: a key that a batch delete could not delete, with the
// error code, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class DeleteError extends GenericOutput {
    private final String key;
    private final String code;

    public DeleteError(String key, String code) {
        this.key = key;
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }
}
