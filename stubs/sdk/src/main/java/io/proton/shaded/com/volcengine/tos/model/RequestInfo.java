// Stand-in for the TOS SDK's per-response request info: the request id and the response headers
// (names case-insensitive) that the local stand-in client returns.
package io.proton.shaded.com.volcengine.tos.model;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class RequestInfo {
    private final String requestId;
    private final Map<String, String> header;

    public RequestInfo(String requestId, Map<String, String> header) {
        this.requestId = requestId;
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (header != null) {
            h.putAll(header);
        }
        this.header = Collections.unmodifiableMap(h);
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, String> getHeader() {
        return header;
    }
}
