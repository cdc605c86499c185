// Stand-in for the TOS SDK's ListObjectsOutput: one page of a listing: objects, folded common
// prefixes, and the token of the next page, as the local stand-in client returns it.
package io.proton.shaded.com.volcengine.tos.model.object;

import io.proton.shaded.com.volcengine.tos.model.GenericOutput;

public class ListObjectsOutput extends GenericOutput {
    private final java.util.List<ListedObject> contents;
    private final java.util.List<String> commonPrefixes;
    private final boolean truncated;
    private final String nextContinuationToken;

    public ListObjectsOutput(java.util.List<ListedObject> contents, java.util.List<String> commonPrefixes, boolean truncated, String nextContinuationToken) {
        this.contents = contents;
        this.commonPrefixes = commonPrefixes;
        this.truncated = truncated;
        this.nextContinuationToken = nextContinuationToken;
    }

    public java.util.List<ListedObject> getContents() {
        return contents;
    }

    public java.util.List<String> getCommonPrefixes() {
        return commonPrefixes;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextContinuationToken() {
        return nextContinuationToken;
    }
}
