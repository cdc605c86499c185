// Stand-in for the TOS SDK's AppendObjectOutput: the answer to an append, whose headers
// (RequestInfo) carry the whole object's checksums after it, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class AppendObjectOutput extends GenericOutput {
}
