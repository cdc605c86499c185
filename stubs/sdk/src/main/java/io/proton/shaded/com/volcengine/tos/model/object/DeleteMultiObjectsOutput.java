// Stand-in for the TOS SDK's DeleteMultiObjectsOutput: the keys a batch delete could not remove, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class DeleteMultiObjectsOutput extends GenericOutput {
    private final java.util.List<DeleteError> errors;

    public DeleteMultiObjectsOutput(java.util.List<DeleteError> errors) {
        this.errors = errors;
    }

    public java.util.List<DeleteError> getErrors() {
        return errors;
    }
}
