// Stand-in for the TOS SDK's ListMultipartUploadsOutput: one page of open multipart uploads and
// the markers of the next page, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class ListMultipartUploadsOutput extends GenericOutput {
    private final java.util.List<ListedUpload> uploads;
    private final boolean truncated;
    private final String nextKeyMarker;
    private final String nextUploadIdMarker;

    public ListMultipartUploadsOutput(java.util.List<ListedUpload> uploads, boolean truncated, String nextKeyMarker, String nextUploadIdMarker) {
        this.uploads = uploads;
        this.truncated = truncated;
        this.nextKeyMarker = nextKeyMarker;
        this.nextUploadIdMarker = nextUploadIdMarker;
    }

    public java.util.List<ListedUpload> getUploads() {
        return uploads;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextKeyMarker() {
        return nextKeyMarker;
    }

    public String getNextUploadIdMarker() {
        return nextUploadIdMarker;
    }
}
