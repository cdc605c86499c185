// Stand-in for the TOS SDK's AppendObjectOutput: the offset the next append must give and the
// CRC-64 of the whole object after this append, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class AppendObjectOutput extends GenericOutput {
    private final long nextAppendOffset;
    private final String hashCrc64ecma;

    public AppendObjectOutput(long nextAppendOffset, String hashCrc64ecma) {
        this.nextAppendOffset = nextAppendOffset;
        this.hashCrc64ecma = hashCrc64ecma;
    }

    public long getNextAppendOffset() {
        return nextAppendOffset;
    }

    public String getHashCrc64ecma() {
        return hashCrc64ecma;
    }
}
