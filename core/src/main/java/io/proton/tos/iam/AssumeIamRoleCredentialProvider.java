/*
 * Supplies temporary credentials by calling an STS AssumeRole operation for a role named in Conf.
 * initialize must run before createCredential. It reads the role TRN and the token lifetime,
 * requires both assume-role key environment variables to be non-empty, and obtains the shared STS
 * service from STSServiceImpl.singleton. Each createCredential call sends a new request and turns
 * the returned access key, secret, session token and expiry timestamp into an ExpirableCredential.
 */
package io.proton.tos.iam;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.auth.AbstractCredentialsProvider;
import io.proton.common.object.auth.ExpirableCredential;
import io.proton.common.util.ParseUtils;
import io.proton.common.util.TimeUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.volcengine.model.request.AssumeRoleRequest;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

/**
 * Implementation of <code>CredentialsProvider</code> using assume role of STS service.
 */
public class AssumeIamRoleCredentialProvider extends AbstractCredentialsProvider {
    /**
     * The ak/sk on this environment variable can assume another role, which usually has
     * the TOS permission.
     */
    public static final String ENV_ASSUME_ROLE_ACCESS_KEY = "ASSUME_ROLE_ACCESS_KEY";
    public static final String ENV_ASSUME_ROLE_SECRET_KEY = "ASSUME_ROLE_SECRET_KEY";

    private String assumedRoleTrn;
    private int activeDuration;
    private STSServiceImpl stsService;

    @Override
    public void initialize(Conf conf, String bucket, String scheme) {
        super.initialize(conf, bucket, scheme);
        assumedRoleTrn = conf.get(ConfKeys.TOS_CREDENTIAL_STS_IAM_ROLE_TRN);
        Preconditions.checkArgument(StringUtils.isNotEmpty(assumedRoleTrn), "The assumed target role trn is not set.");
        // Both environment keys are only checked for presence here. If either is empty, initialize
        // throws IllegalArgumentException before any STS call is made.
        Preconditions.checkArgument(StringUtils.isNotEmpty(ParseUtils.envAsString(ENV_ASSUME_ROLE_ACCESS_KEY)),
                "%s is not found from system env.", ENV_ASSUME_ROLE_ACCESS_KEY);
        Preconditions.checkArgument(StringUtils.isNotEmpty(ParseUtils.envAsString(ENV_ASSUME_ROLE_SECRET_KEY)),
                "%s is not found from system env.", ENV_ASSUME_ROLE_SECRET_KEY);
        // This value is sent to STS only when it is positive. Zero or a negative value leaves the
        // request duration unset (see createRequest).
        activeDuration = conf.get(ConfKeys.TOS_CREDENTIAL_STS_TOKEN_TIME_TO_LIVE);
        stsService = STSServiceImpl.singleton(conf);
    }

    @Override
    protected ExpirableCredential createCredential() {
        try {
            var credentials = stsService.assumeRole(createRequest()).getResult().getCredentials();
            // The expiry string is parsed with an ISO-style pattern that ends in a zone offset
            // such as +08:00. That string is converted to a long and stored in the credential.
            long expiredTime = TimeUtils.convertToLong(credentials.getExpiredTime(), "yyyy-MM-dd'T'HH:mm:ssXXX");
            return new ExpirableCredential(credentials.getAccessKeyId(), credentials.getSecretAccessKey(),
                    credentials.getSessionToken(), expiredTime);
        } catch (Exception e) {
            // Any failure in this block is rethrown wrapped in an unchecked RuntimeException,
            // whether the STS call fails, the response is missing a part, or the timestamp cannot
            // be parsed.
            throw new RuntimeException(e);
        }
    }

    private AssumeRoleRequest createRequest() {
        var req = new AssumeRoleRequest();
        req.setRoleTrn(assumedRoleTrn);
        // Appending the current epoch milliseconds gives each request its own session name.
        req.setRoleSessionName(String.format("ProtonAssumeRole/%d", System.currentTimeMillis()));
        // The duration is set only when positive. Otherwise DurationSeconds stays unset on the
        // request.
        if (activeDuration > 0) {
            req.setDurationSeconds(activeDuration);
        }
        return req;
    }
}
