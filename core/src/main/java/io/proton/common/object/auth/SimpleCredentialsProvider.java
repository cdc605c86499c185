package io.proton.common.object.auth;

import io.proton.common.conf.ConfKeys;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

/**
 * A credentials provider based on static AK/SK or a temporary session token taken from the configuration.
 * <p>
 * Bucket-level keys are looked up first, falling back to the scheme-level keys.
 */
public class SimpleCredentialsProvider extends AbstractCredentialsProvider {
    public static final String NAME = SimpleCredentialsProvider.class.getName();

    @Override
    protected ExpirableCredential createCredential() {
        // A bucket-level key overrides the scheme-level one, letting different buckets use
        // different credentials.
        String accessKey = conf().getOr(
            ConfKeys.OBJECT_BUCKET_ACCESS_KEY_ID.format(scheme(), bucket()), ConfKeys.OBJECT_ACCESS_KEY_ID.format(scheme()));
        String secretKey = conf().getOr(
            ConfKeys.OBJECT_BUCKET_SECRET_ACCESS_KEY.format(scheme(), bucket()),
            ConfKeys.OBJECT_SECRET_ACCESS_KEY.format(scheme()));
        String sessionToken = conf().getOr(
            ConfKeys.OBJECT_BUCKET_SESSION_TOKEN.format(scheme(), bucket()), ConfKeys.OBJECT_SESSION_TOKEN.format(scheme()));

        // Without a session token the two-argument constructor is used; with one, Long.MAX_VALUE
        // keeps the credential from ever expiring by time, since the configuration is never
        // re-read here.
        if (StringUtils.isEmpty(sessionToken)) {
            return new ExpirableCredential(accessKey, secretKey);
        } else {
            return new ExpirableCredential(accessKey, secretKey, sessionToken, Long.MAX_VALUE);
        }
    }
}
