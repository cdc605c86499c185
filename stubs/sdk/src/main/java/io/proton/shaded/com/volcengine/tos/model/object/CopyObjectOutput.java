// Stand-in for the TOS SDK's CopyObjectOutput: the answer to a copy, as the local stand-in client
// returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class CopyObjectOutput extends GenericOutput {
}
