// Stand-in for the cloud OpenAPI SDK's service credentials: the region and service name a
// ServiceInfo is made for, and the keys set on the service. This stand-in signs nothing.
package io.proton.shaded.com.volcengine.model;

public class Credentials {
    private final String region;
    private final String service;
    private String accessKeyID;
    private String secretAccessKey;
    private String sessionToken;

    public Credentials(String region, String service) {
        this.region = region;
        this.service = service;
    }

    public void setAccessKeyID(String accessKeyID) {
        this.accessKeyID = accessKeyID;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
