// Stand-in for the TOS SDK's ListedUpload: one open multipart upload of a listing page, as the
// local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class ListedUpload extends GenericOutput {
    private final String key;
    private final String uploadID;

    public ListedUpload(String key, String uploadID) {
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
