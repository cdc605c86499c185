package io.proton.common.object.tos.token;

import io.proton.common.conf.Conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps tokens in this JVM's memory, shared by every provider of the process.
 */
public class MemTokenCache extends TokenCache {
    /**
     * Static, so all instances share one map whatever their Conf. Only the expiry margin differs
     * per instance.
     */
    private static final Map<String, AssumeToken> TOKENS = new ConcurrentHashMap<>();

    public MemTokenCache(Conf conf) {
        super(conf);
    }

    @Override
    public AssumeToken get(String key, Loader<String, AssumeToken> loader) {
        // compute runs under the key's lock, so one role is fetched by one thread at a time.
        return TOKENS.compute(key, (k, token) -> usable(token) ? token : loader.load(k));
    }
}
