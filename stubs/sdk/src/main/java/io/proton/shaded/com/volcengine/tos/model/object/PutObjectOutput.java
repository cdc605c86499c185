// Stand-in for the TOS SDK's PutObjectOutput: the etag and CRC-64 of the object a put wrote, as
// the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class PutObjectOutput extends GenericOutput {
    private final String etag;
    private final String hashCrc64ecma;

    public PutObjectOutput(String etag, String hashCrc64ecma) {
        this.etag = etag;
        this.hashCrc64ecma = hashCrc64ecma;
    }

    public String getEtag() {
        return etag;
    }

    public String getHashCrc64ecma() {
        return hashCrc64ecma;
    }
}
