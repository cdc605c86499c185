/*
 * Supplies a retry loop for any operation. Implementations decide which exceptions are worth
 * retrying, and each retry sleeps for a backoff that depends on the attempt number.
 */
package io.proton.common.object;

import io.proton.common.util.RetryableUtils;
import io.proton.shaded.com.google.common.base.Throwables;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface RetryHandler {
    Logger LOG = LoggerFactory.getLogger(RetryHandler.class);

    /**
     * maxRetryTimes is the total number of attempts. With 3, the first two retryable failures each
     * sleep and try again, and the third failure is rethrown. A value of 1 or less allows a single
     * attempt.
     */
    default <T> T retry(Callable<T> callable, int maxRetryTimes) throws Exception {
        int requestCount = 0;
        while (true) {
            try {
                requestCount++;
                return callable.call();
            } catch (Exception e) {
                if (requestCount < maxRetryTimes) {
                    if (isRetryableException(e)) {
                        LOG.warn("Retry request in the {} times, error: {}", requestCount, Throwables.getRootCause(e).getMessage());
                        try {
                            Thread.sleep(RetryableUtils.backoff(requestCount));
                        } catch (InterruptedException ex) {
                            // An interrupt during backoff aborts the retry; the interrupt flag is
                            // restored for the caller.
                            Thread.currentThread().interrupt();
                            throw new RuntimeException("request interrupted.", ex);
                        }
                    } else {
                        // A non-retryable exception is rethrown at once, without backoff or
                        // logging.
                        throw e;
                    }
                } else {
                    LOG.error("Retry exhausted after {} times.", maxRetryTimes);
                    throw e;
                }
            }
        }
    }

    /**
     * Consulted only while attempts remain; the final failure is rethrown without asking.
     */
    boolean isRetryableException(Exception exception);
}
