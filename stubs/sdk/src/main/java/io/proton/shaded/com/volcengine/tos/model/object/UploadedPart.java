// Stand-in for the TOS SDK's part reference of a complete-multipart-upload request: the number and
// etag of a part that the local stand-in client must join into the object.
package io.proton.shaded.com.volcengine.tos.model.object;

public class UploadedPart {
    private final int partNumber;
    private final String etag;

    public UploadedPart(int partNumber, String etag) {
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
