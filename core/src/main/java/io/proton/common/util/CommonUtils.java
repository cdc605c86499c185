package io.proton.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers for closing quietly and for passing IO calls where no checked exception may go.
 */
public class CommonUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

    private CommonUtils() {
    }

    /**
     * Runs the action and only logs a failure, so one failing close does not stop the next.
     */
    public static void runQuietly(ThrowingRunnable action) {
        // A null action does nothing.
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (Exception e) {
            LOG.warn("Ignored a failure while running quietly.", e);
        }
    }

    /**
     * Runs the IO call and rethrows an IOException as UncheckedIOException.
     */
    public static <T> T uncheckedIOCall(IOCall<T> call) {
        // Unchecked exceptions from the call pass through unwrapped.
        try {
            return call.call();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface IOCall<T> {
        T call() throws IOException;
    }
}
