/*
 * Caches one credential and rebuilds it through the subclass's createCredential when it is absent
 * or expired. initialize must run before the first expirableCredential call, because subclasses
 * read the configuration, bucket and scheme stored there.
 */
package io.proton.common.object.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCredentialsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractCredentialsProvider.class);

    /**
     * volatile so the unlocked first check sees a credential fully published by another thread.
     */
    protected volatile ExpirableCredential credential;
    private Conf conf;
    private String bucket;
    private String scheme;

    public void initialize(Conf conf, String bucket, String scheme) {
        this.conf = conf;
        this.bucket = bucket;
        this.scheme = scheme;
    }

    public ExpirableCredential expirableCredential() {
        if (credential == null || credential.isExpired()) {
            synchronized (this) {
                // Checked again under the lock so that, of several threads that saw an expired
                // credential, only the first creates a new one.
                if (credential == null || credential.isExpired()) {
                    LOG.debug("Credential expired, create a new credential");
                    ExpirableCredential cred = createCredential();
                    // A missing key id or secret fails with an exception naming the scheme's
                    // configuration key, and the cached credential is left unchanged.
                    Preconditions.checkNotNull(cred.accessKeyId(), "%s cannot be null", ConfKeys.OBJECT_ACCESS_KEY_ID.format(scheme).key());
                    Preconditions.checkNotNull(cred.accessKeySecret(), "%s cannot be null", ConfKeys.OBJECT_SECRET_ACCESS_KEY.format(scheme).key());
                    credential = cred;
                    LOG.debug("Credential created: {}", credential);
                }
            }
        }

        return credential;
    }

    protected abstract ExpirableCredential createCredential();

    public Conf conf() {
        return conf;
    }

    public String bucket() {
        return bucket;
    }

    public String scheme() {
        return scheme;
    }
}
