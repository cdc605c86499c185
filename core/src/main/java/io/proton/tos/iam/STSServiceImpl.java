/*
 * Sends an STS AssumeRole request through the SDK's base service and parses the JSON reply into an
 * AssumeRoleResponse. singleton lazily builds the shared instance with double-checked locking over
 * a volatile field, taking the endpoint and timeouts from serviceInfo and the retry limit from the
 * Conf. assumeRole turns the request into query parameters, calls the registered AssumeRole API
 * and retries failed calls after a backoff sleep.
 */
package io.proton.tos.iam;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.JsonUtils;
import io.proton.common.util.ParseUtils;
import io.proton.common.util.RetryableUtils;
import io.proton.shaded.com.google.common.collect.ImmutableList;
import io.proton.shaded.com.google.common.collect.ImmutableMap;
import io.proton.shaded.com.volcengine.error.SdkError;
import io.proton.shaded.com.volcengine.model.ApiInfo;
import io.proton.shaded.com.volcengine.model.Credentials;
import io.proton.shaded.com.volcengine.model.ServiceInfo;
import io.proton.shaded.com.volcengine.model.request.AssumeRoleRequest;
import io.proton.shaded.com.volcengine.model.response.AssumeRoleResponse;
import io.proton.shaded.com.volcengine.model.response.RawResponse;
import io.proton.shaded.com.volcengine.service.BaseServiceImpl;
import io.proton.shaded.volcengine.org.apache.http.NameValuePair;
import io.proton.shaded.volcengine.org.apache.http.message.BasicHeader;
import io.proton.shaded.volcengine.org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The STS AssumeRole call on the open API at fs.volc.openapi.host, made with the keys of the
 * ASSUME_ROLE_* environment variables. One instance serves the process, built from the first Conf.
 * The host may start with "http://" or "https://" to choose the scheme; https otherwise.
 */
public class STSServiceImpl extends BaseServiceImpl {
    private static final Logger LOG = LoggerFactory.getLogger(STSServiceImpl.class);
    static final String SERVICE_NAME = "sts";
    static final String ASSUME_ROLE = "AssumeRole";

    /**
     * Volatile, so a thread that reads a non-null instance outside the lock sees it fully built,
     * keys included.
     */
    private static volatile STSServiceImpl instance;

    /**
     * Total number of calls assumeRole makes, the first included; a value of 1 or less means a
     * single call and no retry.
     */
    private final int maxAttempts;

    private STSServiceImpl(ServiceInfo info, int maxAttempts) {
        // Registers only the AssumeRole API, as a GET on "/" with Action=AssumeRole fixed in the
        // query; assumeRole adds the per-call parameters.
        super(info, ImmutableMap.of(ASSUME_ROLE, new ApiInfo(ImmutableMap.of(
            "Method", "GET",
            "Path", "/",
            "Query", ImmutableList.of(new BasicNameValuePair("Action", ASSUME_ROLE))))));
        this.maxAttempts = maxAttempts;
    }

    public static STSServiceImpl singleton(Conf conf) {
        if (instance == null) {
            synchronized (STSServiceImpl.class) {
                // The second test, under the lock, keeps two threads that both saw null from
                // building two instances.
                if (instance == null) {
                    STSServiceImpl service = new STSServiceImpl(serviceInfo(conf), conf.get(ConfKeys.VOLC_OPEN_API_MAX_ATTEMPTS));
                    service.setAccessKey(ParseUtils.envAsString(AssumeIamRoleCredentialProvider.ENV_ASSUME_ROLE_ACCESS_KEY));
                    service.setSecretKey(ParseUtils.envAsString(AssumeIamRoleCredentialProvider.ENV_ASSUME_ROLE_SECRET_KEY));
                    // Published only after both keys are set, so no caller gets an instance
                    // without them.
                    instance = service;
                }
            }
        }
        return instance;
    }

    static ServiceInfo serviceInfo(Conf conf) {
        String host = conf.get(ConfKeys.VOLC_OPEN_API_HOST);
        String scheme = "https";
        int idx = host.indexOf("://");
        if (idx > 0) {
            scheme = host.substring(0, idx);
            host = host.substring(idx + 3);
        }
        return new ServiceInfo(ImmutableMap.of(
            "ConnectionTimeout", conf.get(ConfKeys.VOLC_OPEN_API_CONNECTION_TIMEOUT),
            "SocketTimeout", conf.get(ConfKeys.VOLC_OPEN_API_SOCKET_TIMEOUT),
            "Scheme", scheme,
            "Host", host,
            "Header", ImmutableList.of(new BasicHeader("Accept", "application/json")),
            "Credentials", new Credentials(conf.get(ConfKeys.VOLC_OPEN_API_REGION), SERVICE_NAME)));
    }

    /**
     * Makes up to fs.volc.openapi.max-attempts calls, with RetryableUtils.backoff between them, and
     * throws the last failure when none succeeds.
     */
    public AssumeRoleResponse assumeRole(AssumeRoleRequest request) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("RoleTrn", request.getRoleTrn()));
        params.add(new BasicNameValuePair("RoleSessionName", request.getRoleSessionName()));
        // DurationSeconds is left out of the query when the request has none.
        if (request.getDurationSeconds() != null) {
            params.add(new BasicNameValuePair("DurationSeconds", String.valueOf(request.getDurationSeconds())));
        }
        // With maxAttempts 3, failures at i=1 and i=2 sleep backoff(1) and backoff(2), and a third
        // failure throws its exception. An exception thrown while parsing a successful reply
        // escapes at once, without a retry.
        for (int i = 1; ; i++) {
            RawResponse response = json(ASSUME_ROLE, params, "");
            if (response.getCode() == SdkError.SUCCESS.getNumber()) {
                return JsonUtils.defaultMapper().readValue(response.getData(), AssumeRoleResponse.class);
            }
            if (i >= maxAttempts) {
                throw response.getException();
            }
            LOG.debug("Retry assuming role {} in the {} times, error: {}", request.getRoleTrn(), i,
                response.getException().getMessage());
            // An interrupt during the sleep ends the retries with InterruptedException.
            Thread.sleep(RetryableUtils.backoff(i));
        }
    }
}
