// Stand-in for the TOS SDK's PutObjectOutput: the answer to a put, whose headers (RequestInfo)
// carry the object's checksums, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class PutObjectOutput extends GenericOutput {
}
