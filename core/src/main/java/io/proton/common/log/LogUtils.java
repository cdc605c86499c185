/*
 * Sets logger levels at runtime through whichever backend is active, choosing the implementation
 * once when the class loads.
 */
package io.proton.common.log;

import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    private static final Logger LOG = LoggerFactory.getLogger(LogUtils.class);
    private static final LogOp OPERATOR = selectOperator();

    private static LogOp selectOperator() {
        List<Supplier<LogOp>> suppliers = Lists.newArrayList(
                Reload4JOp::new,
                Log4J2Op::new,
                LogbackOp::new
        );

        // Tried in order Reload4j, Log4j 2, Logback; the first whose validate passes wins, and any
        // Throwable, such as a missing-class error, moves on to the next.
        for (Supplier<LogOp> supplier : suppliers) {
            try {
                if (!supplier.get().validate()) {
                    continue;
                }
                return supplier.get();
            } catch (Throwable ignored) {
            }
        }

        LOG.info("No suitable LogOp implementation was found, only Log4j and Logback are supported.");
        return new NoopLogOp();
    }

    private LogUtils() {
    }

    /**
     * Only reflective failures are logged here; argument errors from the chosen operator's checks
     * reach the caller.
     */
    public static void setLevel(String loggerName, String levelName) {
        try {
            OPERATOR.setLevel(loggerName, levelName);
        } catch (ReflectiveOperationException e) {
            LOG.warn("Failed set log level to {} for the logger '{}'", levelName, loggerName, e);
        }
    }
}
