package io.proton.common.object.tos.token;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;

/**
 * Builds the token cache named by fs.tos.instance.credential.token-cache-impl; the class needs a
 * public constructor taking the Conf.
 */
public class TokenCacheFactory {
    private TokenCacheFactory() {
    }

    public static TokenCache create(Conf conf) {
        String impl = conf.get(InternalConfKeys.TOKEN_CACHE_IMPL);
        try {
            return (TokenCache) Class.forName(impl).getConstructor(Conf.class).newInstance(conf);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException(String.format("Cannot create token cache %s for %s", impl,
                InternalConfKeys.TOKEN_CACHE_IMPL.key()), e);
        }
    }
}
