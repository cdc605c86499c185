/*
 * Sends a prepared HTTP request and reads a 200 response body as JSON into the requested type,
 * retrying with backoff on status codes of 300 and above. One static OkHttpClient serves every
 * call.
 */
package io.proton.common.util;

import io.proton.shaded.tos.okhttp3.OkHttpClient;
import io.proton.shaded.tos.okhttp3.Request;
import io.proton.shaded.tos.okhttp3.Response;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTool {

    private static final Logger LOG = LoggerFactory.getLogger(HttpTool.class);

    private HttpTool() {
    }

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Sends at most maxRetryTimes requests; with zero or less it throws the exhausted error
     * without sending. Example with 3: responses 503, 503, 200 sleep RetryableUtils.backoff(1) and
     * backoff(2), then return the third body parsed. Any IOException from the call, the body read
     * or the parse ends the loop at once, as does any status below 300 other than 200.
     */
    public static <T> T send(final Request request, final Class<T> resType, final int maxRetryTimes) {
        for (int i = 0; i < maxRetryTimes; i++) {
            final int times = i + 1;
            // try-with-resources closes each response before the next attempt. The body is read in
            // full before the status check so that the error message can include it.
            try (Response response = client.newCall(request).execute()) {
                String content = response.body().string();
                int code = response.code();

                if (isRetryableHttpCode(code)) {
                    LOG.warn("Retry in the {} times to {}", times, request.url());
                    long backOffTime = RetryableUtils.backoff(times);
                    try {
                        Thread.sleep(backOffTime);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before giving up on the retries.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("request interrupted.", e);
                    }
                } else {
                    if (200 != code) {
                        throw new UncheckedIOException(
                                String.format("Target service: [%s] response status code: %s, content: %s",
                                        request.url(), code, content),
                                new IOException());
                    }
                    return JsonUtils.defaultMapper().readValue(content, resType);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(
                        String.format("Failed to send request to target service: %s", request.url()),
                        e);
            }
        }
        throw new UncheckedIOException(
                new IOException(
                        String.format("Retry exhausted after %s times.", maxRetryTimes)
                ));
    }

    private static boolean isRetryableHttpCode(int code) {
        return code >= 300;
    }
}
