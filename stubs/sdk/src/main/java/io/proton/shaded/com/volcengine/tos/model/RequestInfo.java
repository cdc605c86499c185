// Stand-in for the TOS SDK's per-response request info: the response headers (names
// case-insensitive, the request id among them) that the local stand-in client returns.
package io.proton.shaded.com.volcengine.tos.model;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class RequestInfo {
    private final Map<String, String> header;

    public RequestInfo(Map<String, String> header) {
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (header != null) {
            h.putAll(header);
        }
        this.header = Collections.unmodifiableMap(h);
    }

    public Map<String, String> getHeader() {
        return header;
    }
}
