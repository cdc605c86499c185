package io.proton.common.object.auth;

import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * An access key pair, with an optional session token, that is valid until an expiry time. It
 * counts as expired a little before that time, so that a request signed with it does not reach
 * the storage after the token has run out.
 */
public class ExpirableCredential {
    /**
     * How long before the expiry time the credential is already treated as expired.
     */
    private static final long EXPIRE_MARGIN_MILLS = 60 * 1000L;

    protected final String accessKeyId;
    protected final String accessKeySecret;
    protected final String sessionToken;
    protected final long expireTimeMills;

    /**
     * A static key pair without a token, which never expires.
     */
    public ExpirableCredential(String accessKeyId, String accessKeySecret) {
        // Long.MAX_VALUE keeps isExpired false: subtracting the current time from it cannot
        // overflow and stays far above the margin.
        this(accessKeyId, accessKeySecret, "", Long.MAX_VALUE);
    }

    public ExpirableCredential(String accessKeyId, String accessKeySecret, String sessionToken,
                               long expireTimeMills) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.sessionToken = sessionToken;
        this.expireTimeMills = expireTimeMills;
    }

    public String accessKeyId() {
        return accessKeyId;
    }

    public String accessKeySecret() {
        return accessKeySecret;
    }

    public String sessionToken() {
        return sessionToken;
    }

    public boolean isExpired() {
        // With expiry at now + 90 s the credential is valid; at now + 60 s or earlier, including a
        // time already past, it is expired.
        return expireTimeMills - System.currentTimeMillis() <= EXPIRE_MARGIN_MILLS;
    }

    /**
     * The secret and the token are left out, since credentials are logged.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("accessKeyId", accessKeyId)
                .add("expireTimeMills", expireTimeMills)
                .toString();
    }
}
