package io.proton.common.object.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the providers named by fs.%s.credential.provider.custom.classes in their order and takes
 * the credential of the first one that gives a full key pair; by default the environment, then the
 * configuration, then the instance role. When none gives one, the credential is refused.
 */
public class DefaultCredentialsProviderChain extends AbstractCredentialsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultCredentialsProviderChain.class);

    /**
     * Kept in configured order, which decides whose credential wins when several could give one.
     */
    private final List<AbstractCredentialsProvider> providers = new ArrayList<>();

    @Override
    public void initialize(Conf conf, String bucket, String scheme) {
        super.initialize(conf, bucket, scheme);
        // Each name is trimmed and needs a no-argument constructor; a class that is not an
        // AbstractCredentialsProvider fails the cast and is skipped like any other setup failure.
        for (String className : conf.get(ConfKeys.OBJECT_CUSTOM_CREDENTIAL_PROVIDER_CLASSES.format(scheme))) {
            try {
                AbstractCredentialsProvider provider = (AbstractCredentialsProvider)
                        Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                provider.initialize(conf, bucket, scheme);
                providers.add(provider);
            } catch (Exception e) {
                // A provider that cannot even be set up is left out of the chain; the others may
                // still give credentials.
                LOG.warn("Skip the credentials provider {}: {}", className, e.toString());
            }
        }
    }

    @Override
    protected ExpirableCredential createCredential() {
        // Built before the loop so each provider's refusal can be attached as suppressed; the
        // thrown exception then shows why every provider declined, and with no providers it
        // carries none.
        RuntimeException failure = new IllegalStateException(String.format(
                "No credentials for %s://%s from any of the providers %s",
                scheme(), bucket(), conf().get(ConfKeys.OBJECT_CUSTOM_CREDENTIAL_PROVIDER_CLASSES.format(scheme()))));
        for (AbstractCredentialsProvider provider : providers) {
            try {
                // Each provider checks its key pair before handing it out, so a provider without
                // one throws here and the next is asked.
                ExpirableCredential credential = provider.expirableCredential();
                LOG.debug("Got credentials from {}", provider.getClass().getName());
                return credential;
            } catch (Exception e) {
                LOG.debug("No credentials from {}: {}", provider.getClass().getName(), e.toString());
                failure.addSuppressed(e);
            }
        }
        throw failure;
    }
}
