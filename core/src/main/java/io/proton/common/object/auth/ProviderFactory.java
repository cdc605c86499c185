/*
 * Creates the credentials provider whose class name is stored under the scheme's provider key. It
 * loads the class by reflection, calls its no-argument constructor, and initializes it with the
 * configuration, bucket and scheme before returning it. Reflection failures are rethrown as
 * unchecked exceptions.
 */
package io.proton.common.object.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.lang.reflect.InvocationTargetException;

public class ProviderFactory {
    private ProviderFactory() {
    }

    public static AbstractCredentialsProvider createProvider(Conf conf, String bucket, String scheme) {
        try {
            AbstractCredentialsProvider provider = (AbstractCredentialsProvider)
                Class.forName(conf.get(ConfKeys.OBJECT_CREDENTIALS_PROVIDER.format(scheme))).getDeclaredConstructor().newInstance();
            provider.initialize(conf, bucket, scheme);
            return provider;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                 InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
