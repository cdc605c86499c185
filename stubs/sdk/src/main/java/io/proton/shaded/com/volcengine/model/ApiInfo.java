// Stand-in for the cloud OpenAPI SDK's ApiInfo: one action's method, path and fixed query
// parameters, read from the map callers build ("Method", "Path", "Query").
package io.proton.shaded.com.volcengine.model;

import io.proton.shaded.volcengine.org.apache.http.NameValuePair;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ApiInfo {
    private final String method;
    private final String path;
    private final List<? extends NameValuePair> query;

    @SuppressWarnings("unchecked")
    public ApiInfo(Map<String, Object> params) {
        this.method = (String) params.getOrDefault("Method", "GET");
        this.path = (String) params.getOrDefault("Path", "/");
        this.query = (List<? extends NameValuePair>) params.getOrDefault("Query", Collections.emptyList());
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public List<? extends NameValuePair> getQuery() {
        return query;
    }
}
