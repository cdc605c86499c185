// Stand-in for the TOS SDK's ListedUpload: one open multipart upload of a listing page, as the
// local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class ListedUpload extends GenericOutput {
    private final String key;
    private final String uploadID;
    private final java.util.Date initiated;

    public ListedUpload(String key, String uploadID, java.util.Date initiated) {
        this.key = key;
        this.uploadID = uploadID;
        this.initiated = initiated;
    }

    public String getKey() {
        return key;
    }

    public String getUploadID() {
        return uploadID;
    }

    public java.util.Date getInitiated() {
        return initiated;
    }
}
