/*
 * Sets a Logback logger's level through reflection, so no compile-time dependency on Logback is
 * needed.
 */
package io.proton.common.log;

import io.proton.shaded.com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackOp implements LogOp {
    private static final String CLASS_ILOGGER_FACTORY = "ch.qos.logback.classic.LoggerContext";
    private static final String CLASS_LOGGER = "ch.qos.logback.classic.Logger";
    private static final String CLASS_LEVEL = "ch.qos.logback.classic.Level";

    @Override
    public boolean validate() {
        try {
            // LoggerContext is Logback's SLF4J factory; the check passes only when the active
            // factory is that class or a supertype of it.
            if (!LoggerFactory.getILoggerFactory().getClass().isAssignableFrom(Class.forName(CLASS_ILOGGER_FACTORY))) {
                return false;
            }

            Class.forName(CLASS_LOGGER);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void setLevel(String loggerName, String levelName) throws ReflectiveOperationException {
        Preconditions.checkNotNull(loggerName, "loggerName name is null");
        Preconditions.checkNotNull(levelName, "levelName is null");

        // ~ Find logger by name
        // ----------------------------------------------------------------------
        Logger logger = LoggerFactory.getLogger(loggerName);
        Preconditions.checkArgument(logger != null, "No logger for the name: " + loggerName);

        // ~ Prepare & check level
        // ----------------------------------------------------------------------
        final Object levelObj = Class.forName(CLASS_LEVEL).getField(levelName.toUpperCase()).get(null);
        // The level is read as a public static field of Level, e.g. "warn" resolves to WARN; an
        // unknown name throws NoSuchFieldException, which LogUtils logs as a warning.
        Preconditions.checkArgument(levelObj != null, "Unsupported log level %s", levelName);

        // ~ Set log-level for the logger
        // ----------------------------------------------------------------------
        Class<?> loggerClz = Class.forName(CLASS_LOGGER);
        // With Logback bound, the SLF4J logger fetched above is a Logback Logger, which is why the
        // reflected setLevel can be invoked on it.
        loggerClz.getMethod("setLevel", levelObj.getClass()).invoke(logger, levelObj);
    }
}
