// Stand-in for the TOS SDK's credential value: an access key id and its secret, which the local
// stand-in client checks on every request (the session token is taken but not checked).
package io.proton.shaded.com.volcengine.tos.auth;

public class Credential {
    private final String accessKeyId;
    private final String accessKeySecret;

    public Credential(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }
}
