// Stand-in for the TOS SDK's UploadPartOutput: the etag of an uploaded part, as the
// local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class UploadPartOutput extends GenericOutput {
    private final String etag;

    public UploadPartOutput(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }
}
