/*
 * Gets temporary credentials for the tos scheme by looking up an assumed-role token for the
 * instance role. initialize builds a token cache from the configuration and a loader bound to the
 * metadata service endpoint and retry count. It rejects an empty endpoint. createCredential asks
 * the cache for the token of the role, handing it that loader, and checks that every field it
 * needs is non-null. The role name is resolved lazily and only once, either from configuration or
 * from a local file.
 */
package io.proton.common.object.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.object.tos.token.AssumeToken;
import io.proton.common.object.tos.token.AssumeTokenLoader;
import io.proton.common.object.tos.token.Loader;
import io.proton.common.object.tos.token.TokenCache;
import io.proton.common.object.tos.token.TokenCacheFactory;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IAMInstanceCredentialsProvider extends AbstractCredentialsProvider {
    /**
     * Read only when no instance role is set in configuration.
     */
    private static final String DEFAULT_INSTANCE_ROLE_FILE_PATH = "/etc/emr-inner/role_config";
    private TokenCache tokenCache;
    private Loader<String, AssumeToken> assumeTokenLoader;
    /**
     * Null until the first successful lookup; volatile so the value written inside the
     * synchronized roleName is visible to other threads.
     */
    private volatile String lazyRoleName;

    @Override
    public void initialize(Conf conf, String bucket, String scheme) {
        super.initialize(conf, bucket, scheme);
        this.tokenCache = TokenCacheFactory.create(conf());
        String metaServiceEndpoint = conf().get(InternalConfKeys.ECS_METADATA_SERVICE_ENDPOINT);
        Preconditions.checkArgument(StringUtils.isNotEmpty(metaServiceEndpoint), "%s cannot be empty",
            InternalConfKeys.ECS_METADATA_SERVICE_ENDPOINT.key());
        int maxRetryTimes = conf().get(InternalConfKeys.CREDENTIAL_REQUEST_MAX_RETRY_TIMES);
        this.assumeTokenLoader = new AssumeTokenLoader(metaServiceEndpoint, maxRetryTimes);
    }

    @Override
    protected ExpirableCredential createCredential() {
        // Checked on every call rather than in initialize, so a provider set up for another scheme
        // fails on its first credential request.
        Preconditions.checkArgument(scheme().equals("tos"), "Only support tos scheme, but got %s", scheme());

        AssumeToken token = tokenCache.get(roleName(), assumeTokenLoader);
        Preconditions.checkNotNull(token.accessKeyId(), "%s cannot be null", ConfKeys.OBJECT_ACCESS_KEY_ID.format("tos").key());
        Preconditions.checkNotNull(token.secretAccessKey(), "%s cannot be null",
            ConfKeys.OBJECT_SECRET_ACCESS_KEY.format("tos").key());
        Preconditions.checkNotNull(token.sessionToken(), "sessionToken of meta service response cannot be null");
        Preconditions.checkNotNull(token.expiredTime(), "expiredTime of meta service response cannot be null");
        Preconditions.checkNotNull(token.currentTime(), "currentTime of meta service response cannot be null");
        // The expiry comes from the token itself, not from a local interval.
        return new ExpirableCredential(
            token.accessKeyId(), token.secretAccessKey(), token.sessionToken(), token.expireTimeMills());
    }

    /**
     * If readRoleName throws, lazyRoleName stays null, so the next call tries again instead of
     * caching the failure.
     */
    private synchronized String roleName() {
        if (this.lazyRoleName == null) {
            this.lazyRoleName = readRoleName();
        }
        return lazyRoleName;
    }

    private String readRoleName() {
        // A role set in configuration takes precedence over the local file.
        if (conf().get(InternalConfKeys.ECS_INSTANCE_ROLE) != null) {
            return conf().get(InternalConfKeys.ECS_INSTANCE_ROLE);
        } else {
            return readRoleFromLocalConfigFile();
        }
    }

    private String readRoleFromLocalConfigFile() {
        try {
            // Trimmed so a trailing newline or surrounding whitespace in the file does not become
            // part of the role name.
            return Bytes.toString(Files.readAllBytes(Paths.get(DEFAULT_INSTANCE_ROLE_FILE_PATH))).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Failed to ECS instance role in config file %s",
                DEFAULT_INSTANCE_ROLE_FILE_PATH), e);
        }
    }
}
