// Stand-in for the cloud OpenAPI SDK's ServiceInfo: where a service lives (scheme, host), its
// timeouts, the headers sent with every call and its credentials, read from the map callers build
// ("Scheme", "Host", "ConnectionTimeout", "SocketTimeout", "Header", "Credentials").
package io.proton.shaded.com.volcengine.model;

import io.proton.shaded.volcengine.org.apache.http.Header;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceInfo {
    private final String scheme;
    private final String host;
    private final int connectionTimeout;
    private final int socketTimeout;
    private final List<Header> header;
    private final Credentials credentials;

    @SuppressWarnings("unchecked")
    public ServiceInfo(Map<String, Object> params) {
        this.scheme = (String) params.getOrDefault("Scheme", "https");
        this.host = (String) params.get("Host");
        this.connectionTimeout = (Integer) params.getOrDefault("ConnectionTimeout", 5000);
        this.socketTimeout = (Integer) params.getOrDefault("SocketTimeout", 5000);
        this.header = (List<Header>) params.getOrDefault("Header", Collections.emptyList());
        this.credentials = (Credentials) params.get("Credentials");
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public List<Header> getHeader() {
        return header;
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
