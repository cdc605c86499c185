// Stand-in for the cloud OpenAPI SDK's BaseServiceImpl: json(...) sends one plain HTTP request to
// the ServiceInfo's scheme and host, with the named ApiInfo's method, path and query (plus the
// given parameters) and the service headers, and returns the answer as a RawResponse. Nothing is
// signed; the keys set here are only kept on the service's Credentials.
package io.proton.shaded.com.volcengine.service;

import io.proton.shaded.com.volcengine.error.SdkError;
import io.proton.shaded.com.volcengine.model.ApiInfo;
import io.proton.shaded.com.volcengine.model.Credentials;
import io.proton.shaded.com.volcengine.model.ServiceInfo;
import io.proton.shaded.com.volcengine.model.response.RawResponse;
import io.proton.shaded.volcengine.org.apache.http.Header;
import io.proton.shaded.volcengine.org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class BaseServiceImpl {
    private final ServiceInfo serviceInfo;
    private final Map<String, ApiInfo> apiInfoList;
    private final Credentials credentials;

    public BaseServiceImpl(ServiceInfo info, Map<String, ApiInfo> apiInfoList) {
        this.serviceInfo = info;
        this.apiInfoList = apiInfoList;
        this.credentials = info.getCredentials() != null ? info.getCredentials() : new Credentials(null, null);
    }

    public void setAccessKey(String accessKey) {
        credentials.setAccessKeyID(accessKey);
    }

    public void setSecretKey(String secretKey) {
        credentials.setSecretAccessKey(secretKey);
    }

    public void setSessionToken(String sessionToken) {
        credentials.setSessionToken(sessionToken);
    }

    /**
     * Sends the action {@code api} with {@code body}; any answer but 200, and any transport error,
     * comes back as a RawResponse with a failure code and the exception.
     */
    public RawResponse json(String api, List<NameValuePair> params, String body) {
        ApiInfo apiInfo = apiInfoList.get(api);
        if (apiInfo == null) {
            return new RawResponse(null, SdkError.EHTTP.getNumber(), new IllegalArgumentException("No such api: " + api));
        }
        List<NameValuePair> query = new ArrayList<>(apiInfo.getQuery());
        query.addAll(params);
        StringJoiner qs = new StringJoiner("&");
        for (NameValuePair p : query) {
            qs.add(encode(p.getName()) + "=" + encode(p.getValue()));
        }
        try {
            URL url = new URL(serviceInfo.getScheme() + "://" + serviceInfo.getHost() + apiInfo.getPath() + "?" + qs);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setConnectTimeout(serviceInfo.getConnectionTimeout());
                conn.setReadTimeout(serviceInfo.getSocketTimeout());
                conn.setRequestMethod(apiInfo.getMethod());
                for (Header h : serviceInfo.getHeader()) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
                if (!"GET".equals(apiInfo.getMethod())) {
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                byte[] data = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                if (status != 200) {
                    return new RawResponse(data, SdkError.EHTTP.getNumber(), new IOException(String.format(
                        "%s %s answered %d: %s", apiInfo.getMethod(), url, status, new String(data, StandardCharsets.UTF_8))));
                }
                return new RawResponse(data, SdkError.SUCCESS.getNumber(), null);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return new RawResponse(null, SdkError.EHTTP.getNumber(), e);
        }
    }

    /** Nothing is pooled by this stand-in, so there is nothing to release. */
    public void destroy() {
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }
}
