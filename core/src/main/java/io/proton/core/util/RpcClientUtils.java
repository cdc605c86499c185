/*
 * Builds a client stub against one of the configured meta servers and runs RPC calls with retries.
 * retryableRpcCall repeats an Action while the cause of its ServiceException is judged retryable,
 * sleeping a backoff between attempts, until the attempt count reaches the limit. Remote errors
 * are judged by the range their return code falls in.
 */
package io.proton.core.util;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.common.util.RetryableUtils;
import io.proton.core.error.CommonCode;
import io.proton.core.error.MetaCode;
import io.proton.core.error.RemoteException;
import io.proton.core.error.ReturnCode;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.org.apache.commons.collections4.CollectionUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcClientUtils {

  private RpcClientUtils() {
  }

  private static final Logger LOG = LoggerFactory.getLogger(RpcClientUtils.class);

  // Creates a stub for one of the configured meta servers, trying them in random order.
  public static <S> S createMetaStub(Conf conf, Function<Endpoint, S> stubProvider) {
    // An empty address list is rejected before any stub is built.
    List<Endpoint> endpoints = conf.get(ConfKeys.META_SERVER_ADDRESSES)
        .stream()
        .map(Endpoint::of)
        .collect(Collectors.toList());
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(endpoints), "'%s' cannot be an empty list",
        ConfKeys.META_SERVER_ADDRESSES.key());
    S stub = null;
    Collections.shuffle(endpoints, ThreadLocalRandom.current());
    for (int i = 0; i < endpoints.size(); i++) {
      Endpoint endpoint = endpoints.get(i);
      try {
        stub = stubProvider.apply(endpoint);
        break;
      } catch (Exception e) {
        // Failures on all but the last endpoint are logged and skipped; the last failure is
        // rethrown. With three endpoints where the first two fail, the third stub is returned.
        if (i != endpoints.size() - 1) {
          LOG.warn("Failed to connect meta server: {}, will try to connect other meta server", endpoint);
        } else {
          throw e;
        }
      }
    }
    return stub;
  }

  public static <T> T retryableRpcCall(Action<T> action, int maxRetryTimes) throws IOException {
    // attempt counts every call, the first included, so with maxRetryTimes 3 the third failure
    // ends the loop. An IOException thrown directly by the action is not caught here.
    int attempt = 0;
    List<Throwable> exceptions = null;
    while (true) {
      ++attempt;
      try {
        return action.run();
      } catch (ServiceException e) {
        IOException unwrapEx = ErrorUtils.unwrapServiceException(e);
        LOG.debug("Call failed, attempt={}, retries={}", attempt, maxRetryTimes, unwrapEx);

        if (exceptions == null) {
          exceptions = Lists.newArrayList();
        }
        exceptions.add(unwrapEx);

        // The limit is checked before retryability, so the final failure becomes
        // RetriesExhaustedException with all collected errors, whatever its cause.
        if (attempt >= maxRetryTimes) {
          throw new RetriesExhaustedException(attempt, exceptions, true);
        }
        // Retryability is judged on the raw cause, not on the unwrapped IOException.
        if (isRetryableException(e.getCause())) {
          try {
            Thread.sleep(RetryableUtils.backoff(attempt));
          } catch (InterruptedException ex) {
            // Restores the interrupt flag, which Thread.sleep clears when it throws.
            Thread.currentThread().interrupt();
            throw new RuntimeException("request interrupted", ex);
          }
          continue;
        }
        throw unwrapEx;
      }
    }
  }

  private static boolean isRetryableException(Throwable t) {
    // An ExecutionException counts only when it wraps an IOException.
    return t instanceof InterruptedException
        || t instanceof TimeoutException
        || t instanceof IOException
        || (t instanceof ExecutionException && t.getCause() instanceof IOException)
        || (t instanceof RemoteException && isRetryableRemoteException(((RemoteException) t)));
  }

  private static boolean isRetryableRemoteException(RemoteException e) {
    // Codes up to MAX_COMMON_CODE are read as CommonCode and those up to MAX_META_CODE as
    // MetaCode; any higher code is not retried.
    if (e.returnCode().code() <= ReturnCode.MAX_COMMON_CODE) {
      switch (CommonCode.valueOf(e.returnCode())) {
        case INTERNAL_ERROR:
        case NETWORK_ERROR:
        case CALL_TIMEOUT:
        case CALL_QUEUE_FULL:
          return true;
        default:
          return false;
      }
    } else if (e.returnCode().code() <= ReturnCode.MAX_META_CODE) {
      switch (MetaCode.valueOf(e.returnCode())) {
        case INTERNAL_ERROR:
        case BACKEND_FS_ERR:
          return true;
        default:
          return false;
      }
    } else {
      return false;
    }
  }

  public interface Action<T> {
    T run() throws ServiceException, IOException;
  }
}
