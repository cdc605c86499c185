// Stand-in for the TOS SDK's CreateMultipartUploadOutput: the id of a new multipart
// upload, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class CreateMultipartUploadOutput extends GenericOutput {
    private final String uploadID;

    public CreateMultipartUploadOutput(String uploadID) {
        this.uploadID = uploadID;
    }

    public String getUploadID() {
        return uploadID;
    }
}
