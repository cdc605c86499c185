// Stand-in for the TOS SDK's credential value: an access key id, its secret and an optional
// session token, which the local stand-in client reads on every request.
package io.proton.shaded.com.volcengine.tos.auth;

public class Credential {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public Credential(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    @Override
    public String toString() {
        return "Credential{accessKeyId=" + accessKeyId + ", secret=***, token="
                + (securityToken == null ? "null" : "***") + "}";
    }
}
