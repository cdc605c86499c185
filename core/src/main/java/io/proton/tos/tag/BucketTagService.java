/*
 * Sends bucket tagging API calls through the SDK's BaseServiceImpl, wrapping each call in a retry
 * loop. Put and get both send their action name from ServiceConf with an empty parameter list and
 * an empty body, then deserialize the response data into a TagResponse. The ServiceInfo and
 * ApiInfo map passed to the constructor define the endpoint and the actions. maxRetryTimes limits
 * the total number of attempts per call.
 */
package io.proton.tos.tag;

import io.proton.common.util.RetryableUtils;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.com.volcengine.error.SdkError;
import io.proton.shaded.com.volcengine.model.ApiInfo;
import io.proton.shaded.com.volcengine.model.ServiceInfo;
import io.proton.shaded.com.volcengine.model.response.RawResponse;
import io.proton.shaded.com.volcengine.service.BaseServiceImpl;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BucketTagService extends BaseServiceImpl {
  private static final Logger LOG = LoggerFactory.getLogger(BucketTagService.class);

  private final int maxRetryTimes;

  public BucketTagService(ServiceInfo info, Map<String, ApiInfo> apiInfoList, int maxRetryTimes) {
    super(info, apiInfoList);
    this.maxRetryTimes = maxRetryTimes;
  }

  public TagResponse putBucketTagging(String bucket) throws Exception {
    var response = retry(() -> json(ServiceConf.PUT_TAG_ACTION_NAME, new ArrayList<>(), ""));
    LOG.debug("Put tag for bucket: {} is successfully", bucket);
    return TagResponse.deserialize(response.getData());
  }

  public TagResponse getBucketTagging() throws Exception {
    var response = retry(() -> json(ServiceConf.GET_TAG_ACTION_NAME, new ArrayList<>(), ""));
    return TagResponse.deserialize(response.getData());
  }

  /**
   * Attempts are numbered from 1, and maxRetryTimes counts total attempts. With 3, a call that
   * keeps failing is made three times, with two backoff sleeps between, and the last error is
   * thrown. With 0 or 1 there is exactly one attempt.
   */
  private RawResponse retry(Callable<RawResponse> callable) throws Exception {
    for (int i = 1; ; i++) {
      Exception exception;

      try {
        var response = callable.call();
        // A response whose code is not SUCCESS counts as a failure. Its own exception becomes the
        // error that is retried or thrown.
        if (response.getCode() == SdkError.SUCCESS.getNumber()) {
          return response;
        } else {
          exception = response.getException();
        }
      } catch (Exception e) {
        exception = e;
      }

      if (i >= maxRetryTimes) {
        LOG.debug("Retry exhausted after {} times.", maxRetryTimes);
        throw exception;
      } else {
        LOG.debug("Retry request in the {} times, error: {}", i, Throwables.getRootCause(exception).getMessage());
      }

      try {
        // The pause before the next attempt is the delay RetryableUtils.backoff gives for attempt
        // number i.
        Thread.sleep(RetryableUtils.backoff(i));
      } catch (InterruptedException ex) {
        // The interrupt ends all retrying and is rethrown unchecked with the cause attached; the
        // flag is restored for the caller.
        Thread.currentThread().interrupt();
        throw new RuntimeException("request interrupted.", ex);
      }
    }
  }
}
