package io.proton.common.object.tos.token;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;

/**
 * Keeps role tokens by role name and loads a new one when the kept one is missing or expires
 * within fs.tos.credential.provider.iam.expire-interval-millis.
 */
public abstract class TokenCache {
    protected final long expireIntervalMillis;

    protected TokenCache(Conf conf) {
        this.expireIntervalMillis = conf.get(InternalConfKeys.EXPIRED_INTERVAL_MILLIS);
    }

    public abstract AssumeToken get(String key, Loader<String, AssumeToken> loader);

    protected boolean usable(AssumeToken token) {
        // A token is usable only while more than expireIntervalMillis remains, e.g. 300000 renews
        // it five minutes before expiry.
        return token != null && !token.expiresWithin(expireIntervalMillis);
    }
}
