/*
 * Adapts the project's credentials provider to the Credentials interface of the TOS SDK.
 */
package io.proton.common.object.tos.auth;

import io.proton.common.object.auth.AbstractCredentialsProvider;
import io.proton.common.object.auth.ExpirableCredential;
import io.proton.shaded.com.volcengine.tos.auth.Credential;
import io.proton.shaded.com.volcengine.tos.auth.Credentials;

public class TOSCredentialsProvider implements Credentials {
    private final AbstractCredentialsProvider provider;

    public TOSCredentialsProvider(AbstractCredentialsProvider provider) {
        this.provider = provider;
    }

    @Override
    public Credential credential() {
        // Each call fetches the wrapped provider's current credential and copies its key id,
        // secret and session token into a new SDK Credential, so any refreshing stays with the
        // provider.
        ExpirableCredential credential = provider.expirableCredential();
        return new Credential(credential.accessKeyId(), credential.accessKeySecret(), credential.sessionToken());
    }
}
