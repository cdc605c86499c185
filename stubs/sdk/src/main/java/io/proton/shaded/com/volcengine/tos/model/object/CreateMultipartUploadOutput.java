// Stand-in for the TOS SDK's CreateMultipartUploadOutput: the key and the id of a new multipart
// upload, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class CreateMultipartUploadOutput extends GenericOutput {
    private final String key;
    private final String uploadID;

    public CreateMultipartUploadOutput(String key, String uploadID) {
        this.key = key;
        this.uploadID = uploadID;
    }

    public String getKey() {
        return key;
    }

    public String getUploadID() {
        return uploadID;
    }
}
