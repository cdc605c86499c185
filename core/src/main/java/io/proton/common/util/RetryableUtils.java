package io.proton.common.util;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Wait times between retries.
 */
public class RetryableUtils {
    static final long BASE_BACKOFF_MS = 50L;
    static final long MAX_BACKOFF_MS = 10_000L;

    private RetryableUtils() {
    }

    /**
     * Exponential backoff with jitter for the given attempt (1 for the first retry): about
     * 50ms * 2^(attempt - 1), plus up to a quarter more at random so clients do not retry in step,
     * and never above 10s.
     */
    public static long backoff(int attempt) {
        Preconditions.checkArgument(attempt >= 0, "Attempt %s must not be negative", attempt);
        // Capping the shift at 20 keeps 50 << shift from overflowing. Attempts 0 and 1 both start
        // at 50ms, and attempt 9 (12800ms) is the first to hit the 10s cap.
        int shift = Math.min(Math.max(attempt - 1, 0), 20);
        long base = Math.min(BASE_BACKOFF_MS << shift, MAX_BACKOFF_MS);
        // The bound is base / 4 + 1 so that it stays positive; attempt 1 waits between 50 and
        // 62ms.
        long jitter = ThreadLocalRandom.current().nextLong(base / 4 + 1);
        return Math.min(base + jitter, MAX_BACKOFF_MS);
    }
}
