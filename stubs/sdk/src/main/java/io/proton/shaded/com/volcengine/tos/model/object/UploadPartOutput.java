// Stand-in for the TOS SDK's UploadPartOutput: the number and etag of an uploaded part, as the
// local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class UploadPartOutput extends GenericOutput {
    private final int partNumber;
    private final String etag;

    public UploadPartOutput(int partNumber, String etag) {
        this.partNumber = partNumber;
        this.etag = etag;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public String getEtag() {
        return etag;
    }
}
