/*
 * Obtains temporary credentials over HTTP from a sidecar endpoint, but only for buckets whose name
 * matches a configured pattern. initialize decides whether the provider is enabled, then reads and
 * validates its endpoint settings. createCredential is called by the base class whenever the cache
 * is empty or expired. It sends a GET with routing headers through HttpTool with retries and
 * parses the JSON reply into ApiResponse. It then converts the Result section into an
 * ExpirableCredential whose expiry is parsed from ExpiredTime.
 */
package io.proton.common.object.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.util.HttpTool;
import io.proton.common.util.TimeUtils;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.tos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.proton.shaded.tos.okhttp3.Request;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmrSidecarCredentialProvider extends AbstractCredentialsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(EmrSidecarCredentialProvider.class);
    private String sidecarUrl;
    private String sidecarRemoteUrl;
    private String redirectPath;
    private String redirectUri;
    private String remoteServerName;
    private int maxRetryTimes;

    /**
     * Stays false unless the bucket matches, and createCredential refuses to run while it is
     * false.
     */
    private boolean enabled = false;

    @Override
    public void initialize(Conf conf, String bucket, String scheme) {
        super.initialize(conf, bucket, scheme);
        String matchedBucketPattern = conf().get(InternalConfKeys.BUCKET_PATTERN);
        Preconditions.checkNotNull(bucket(), "No accessed bucket found.");
        Preconditions.checkNotNull(matchedBucketPattern, "No bucket pattern configuration found.");

        Pattern pattern = Pattern.compile(matchedBucketPattern);
        // matches() requires the whole bucket name to fit the pattern, so "data-.*" accepts
        // "data-1" but not "mydata-1".
        this.enabled = pattern.matcher(bucket()).matches();
        if (enabled) {
            this.sidecarUrl = conf().get(InternalConfKeys.SIDECAR_URL);
            this.sidecarRemoteUrl = conf().get(InternalConfKeys.REMOTE_URL);
            this.redirectPath = conf().get(InternalConfKeys.REDIRECT_PATH);
            this.redirectUri = conf().get(InternalConfKeys.REDIRECT_URL);
            this.remoteServerName = conf().get(InternalConfKeys.REMOTE_SERVER_NAME);
            this.maxRetryTimes = conf().get(InternalConfKeys.CREDENTIAL_REQUEST_MAX_RETRY_TIMES);
            // The five string settings are required only when the provider is enabled; a
            // non-matching bucket needs none of them.
            Preconditions.checkNotNull(sidecarUrl, "%s cannot be null", InternalConfKeys.SIDECAR_URL.key());
            Preconditions.checkNotNull(sidecarRemoteUrl, "%s cannot be null", InternalConfKeys.REMOTE_URL.key());
            Preconditions.checkNotNull(redirectPath, "%s cannot be null", InternalConfKeys.REDIRECT_PATH.key());
            Preconditions.checkNotNull(redirectUri, "%s cannot be null", InternalConfKeys.REDIRECT_URL.key());
            Preconditions.checkNotNull(remoteServerName, "%s cannot be null", InternalConfKeys.REMOTE_SERVER_NAME.key());
        } else {
            LOG.debug("The access bucket {} doesn't match the pattern {}, skip this credential provider.", bucket(), matchedBucketPattern);
        }
    }

    @Override
    protected ExpirableCredential createCredential() {
        // Fails with IllegalStateException if called for a bucket that did not match.
        Preconditions.checkState(enabled, "EmrSidecarCredentialProvider is not enabled.");

        Request request =
                new Request.Builder()
                        .url(sidecarUrl)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Expires", String.valueOf((System.currentTimeMillis() / 1000) + 60))
                        .addHeader("Emr-Sidecar-Is-Parse-Cluster-Id", "true")
                        .addHeader("Emr-Sidecar-Remote-Servername", remoteServerName)
                        .addHeader("Emr-Sidecar-Remote-Redirect-Url", redirectUri + redirectPath + bucket())
                        .addHeader("Emr-Sidecar-Remote-Url", sidecarRemoteUrl)
                        .build();

        // Only the Result section is used; the response metadata is parsed but not read here.
        EcsCredentials credentials = HttpTool.send(request, ApiResponse.class, maxRetryTimes).result;
        return credentials.toCredentials();
    }

    @JsonIgnoreProperties
    static class ApiResponse {
        @JsonProperty("ResponseMetadata")
        MetaData metaData;

        @JsonProperty("Result")
        EcsCredentials result;
    }

    @JsonIgnoreProperties
    static class MetaData {
        @JsonProperty("RequestId")
        private String requestId;
        @JsonProperty("Action")
        private String action;
        @JsonProperty("Version")
        private String version;
        @JsonProperty("Service")
        private String service;
        @JsonProperty("Region")
        private String region;
        @JsonProperty("Error")
        private Object error;
        @JsonProperty("Deprecated")
        private Boolean deprecated = Boolean.FALSE;
    }

    @JsonIgnoreProperties
    static class EcsCredentials {
        @JsonProperty("ExpiredTime")
        String expiredTime;

        @JsonProperty("CurrentTime")
        String currentTime;

        @JsonProperty("AccessKeyId")
        String accessKeyId;

        @JsonProperty("SecretAccessKey")
        String secretAccessKey;

        @JsonProperty("SessionToken")
        String sessionToken;

        /**
         * ExpiredTime is parsed as an ISO-style timestamp with a zone offset such as +08:00.
         */
        ExpirableCredential toCredentials() {
            return new ExpirableCredential(
                    accessKeyId,
                    secretAccessKey,
                    sessionToken,
                    TimeUtils.convertToLong(expiredTime, "yyyy-MM-dd'T'HH:mm:ssXXX")
            );
        }
    }
}
