// Stand-in for the TOS SDK's common response part: every output of the local stand-in client
// carries the RequestInfo of its response.
package io.proton.shaded.com.volcengine.tos.model;

public class GenericOutput {
    private RequestInfo requestInfo;

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public GenericOutput setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
        return this;
    }
}
