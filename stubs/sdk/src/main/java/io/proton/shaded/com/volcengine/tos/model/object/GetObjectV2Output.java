// Stand-in for the TOS SDK's ranged-read response of the local stand-in client: the content
// stream of the asked range, its length, and the object's headers (CRCs, etag ...) in RequestInfo.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

import java.io.IOException;
import java.io.InputStream;

public class GetObjectV2Output extends GenericOutput {
    private final InputStream content;
    private final long contentLength;

    public GetObjectV2Output(InputStream content, long contentLength) {
        this.content = content;
        this.contentLength = contentLength;
    }

    /** The bytes of the asked range; one stream per response. */
    public InputStream getContent() {
        return content;
    }

    public long getContentLength() {
        return contentLength;
    }

    /** Drops the response without reading the rest of its content. */
    public void forceClose() throws IOException {
        content.close();
    }
}
