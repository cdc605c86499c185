// Stand-in for the TOS SDK's GetObjectTaggingOutput: the tags of an object, as the local stand-in
// client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class GetObjectTaggingOutput extends GenericOutput {
    private final java.util.Map<String, String> tags;

    public GetObjectTaggingOutput(java.util.Map<String, String> tags) {
        this.tags = tags;
    }

    public java.util.Map<String, String> getTags() {
        return tags;
    }
}
