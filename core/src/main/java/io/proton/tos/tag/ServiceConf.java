/*
 * Builds the volcengine SDK descriptors that bucket tagging calls need, reading every setting from
 * the held Conf on each call rather than caching it. The service descriptor combines a host
 * resolved by parseTopUrl, default headers and region-scoped credentials. The API descriptors map
 * each tagging action to its HTTP method, the root path and per-bucket query parameters. A caller
 * pairs createServiceInfo for a region and endpoint with createApiInfos for a bucket.
 */
package io.proton.tos.tag;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.ImmutableMap;
import io.proton.shaded.com.volcengine.model.ApiInfo;
import io.proton.shaded.com.volcengine.model.Credentials;
import io.proton.shaded.com.volcengine.model.ServiceInfo;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;
import io.proton.shaded.volcengine.org.apache.http.Header;
import io.proton.shaded.volcengine.org.apache.http.message.BasicHeader;
import io.proton.shaded.volcengine.org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceConf {

  public static final String HTTP_CONTENT_TYPE = "application/json;charset=utf-8";
  public static final String HTTP_ACCEPT_TYPE = "application/json";
  /**
   * Used for both the connection and socket timeouts in createServiceInfo.
   */
  public static final int HTTP_CONNECTION_TIMEOUT = 5000;

  public static final String PUT_TAG_ACTION_NAME = "PutBucketDoubleMeterTagging";
  public static final String GET_TAG_ACTION_NAME = "GetBucketTagging";

  private final Conf conf;

  public ServiceConf(Conf conf) {
    this.conf = conf;
  }

  /**
   * Guava's ImmutableMap rejects null values, so the configured scheme, the resolved host, the
   * header list and the service name must all be non-null here.
   */
  public ServiceInfo createServiceInfo(String region, String endpoint, List<Header> headers) {
    return new ServiceInfo(
        ImmutableMap.of(
            "ConnectionTimeout", HTTP_CONNECTION_TIMEOUT,
            "SocketTimeout", HTTP_CONNECTION_TIMEOUT,
            "Scheme", conf.get(InternalConfKeys.TOP_OPEN_API_URL_SCHEME),
            "Host", parseTopUrl(conf, region, endpoint),
            "Header", headers,
            "Credentials",
            new Credentials(region, conf.get(InternalConfKeys.EMR_SERVICE_NAME))));
  }

  /**
   * An explicitly configured host wins. Otherwise the host is derived from the endpoint's domain:
   * region "cn-beijing" with endpoint "tos-cn-beijing.volces.com" gives
   * "emr.cn-beijing.volcengineapi.com". An unrecognised domain falls back to the global host.
   */
  static String parseTopUrl(Conf conf, String region, String endpoint) {
    String topUrl = conf.get(InternalConfKeys.TOP_OPEN_API_URL);
    if (!StringUtils.isEmpty(topUrl)) {
      return topUrl;
    }
    String site = parseSite(endpoint);
    if (site == null) {
      return "open.volcengineapi.com";
    } else {
      return String.format("emr.%s.%s", region, site);
    }
  }

  /**
   * The endpoint must not be null. An endpoint ending in ".com.cn" does not end in "byteplus.com",
   * so it reaches the third branch. The "i"-prefixed checks are already covered by their shorter
   * suffixes.
   */
  static String parseSite(String endpoint) {
    if (endpoint.endsWith("ivolces.com") || endpoint.endsWith("volces.com")) {
      return "volcengineapi.com";
    } else if (endpoint.endsWith("ibyteplus.com") || endpoint.endsWith("byteplus.com")) {
      return "byteplusapi.com";
    } else if (endpoint.endsWith("ibyteplus.com.cn") || endpoint.endsWith("byteplus.com.cn")) {
      return "byteplusapi.com.cn";
    } else {
      return null;
    }
  }

  public ServiceInfo createServiceInfo(String region, String endpoint) {
    return createServiceInfo(region, endpoint, createServiceHeaders());
  }

  /**
   * Both entries are keyed by their action name, so a caller looks up the ApiInfo by the same
   * constant it sends as the Action parameter.
   */
  public Map<String, ApiInfo> createApiInfos(String bucket) {
    return ImmutableMap.of(
        PUT_TAG_ACTION_NAME, createApiInfo(PUT_TAG_ACTION_NAME, "POST", bucket),
        GET_TAG_ACTION_NAME, createApiInfo(GET_TAG_ACTION_NAME, "GET", bucket));
  }

  private ApiInfo createApiInfo(String action, String method, String bucket) {
    return new ApiInfo(
        ImmutableMap.of(
            "Method", method,
            "Path", "/",
            "Query", createQueryParams(action, bucket)));
  }

  /**
   * A new mutable list is built on each call, so a caller may append headers without affecting
   * other calls.
   */
  private List<Header> createServiceHeaders() {
    List<Header> headers = new ArrayList<>();
    headers.add(new BasicHeader("Accept", HTTP_ACCEPT_TYPE));
    headers.add(new BasicHeader("Content-Type", HTTP_CONTENT_TYPE));
    headers.add(new BasicHeader("ServiceName", conf.get(InternalConfKeys.EMR_SERVICE_NAME)));

    // Optional extra header, configured as "name:value".
    String envHeaderStr = conf.get(InternalConfKeys.FS_TOS_TAG_ENV_HEADER);
    if (StringUtils.isNotEmpty(envHeaderStr)) {
      String[] envHeader = envHeaderStr.split(":");
      // The value is split on every colon. "X-Env:a:b" gives three parts and "X-Env:" gives one,
      // because split drops trailing empty strings. Both fail this check with
      // IllegalArgumentException.
      Preconditions.checkArgument(envHeader.length == 2, "Invalid env header: %s", envHeaderStr);
      headers.add(new BasicHeader(envHeader[0], envHeader[1]));
    }
    return headers;
  }

  /**
   * The order is Action, Version, Bucket. The version is read from Conf on each call.
   */
  private List<BasicNameValuePair> createQueryParams(String action, String bucket) {
    List<BasicNameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("Action", action));
    params.add(new BasicNameValuePair("Version", conf.get(InternalConfKeys.TAG_OPEN_API_VERSION)));
    params.add(new BasicNameValuePair("Bucket", bucket));
    return params;
  }
}
