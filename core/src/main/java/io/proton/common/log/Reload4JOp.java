/*
 * Sets a Reload4j (Log4j 1 API) logger's level through reflection, used only when SLF4J is bound
 * through the Reload4j adapter.
 */
package io.proton.common.log;

import io.proton.shaded.com.google.common.base.Preconditions;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class Reload4JOp implements LogOp {
    private static final String CLASS_RELOAD4J_ILOGGER_FACTORY = "org.slf4j.impl.Reload4jLoggerFactory";
    private static final String CLASS_LOG_MANAGER = "org.apache.log4j.LogManager";
    private static final String CLASS_LOGGER = "org.apache.log4j.Logger";
    private static final String CLASS_LEVEL = "org.apache.log4j.Level";

    @Override
    public boolean validate() {
        try {
            Class<? extends ILoggerFactory> iloggerFactoryClz = LoggerFactory.getILoggerFactory().getClass();

            // Passes only when the active SLF4J factory is the Reload4j adapter's class or a
            // supertype of it; ClassNotFoundException here or below returns false.
            if (!iloggerFactoryClz.isAssignableFrom(Class.forName(CLASS_RELOAD4J_ILOGGER_FACTORY))) {
                return false;
            }

            // Both LogManager and Logger are needed later by setLevel, so the absence of either
            // rejects this backend.
            Class.forName(CLASS_LOG_MANAGER);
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
        Class<?> logManagerClz = Class.forName(CLASS_LOG_MANAGER);
        // LogManager.getLogger returns the existing logger for the name or creates a new one, so
        // any name can be given a level.
        Object loggerObj = logManagerClz.getMethod("getLogger", String.class).invoke(null, loggerName);
        Preconditions.checkNotNull(loggerObj != null, "No logger found for " + loggerName);

        // ~ Prepare & check level
        // ----------------------------------------------------------------------
        Class<?> levelClz = Class.forName(CLASS_LEVEL);
        final Object levelObj = levelClz.getMethod("toLevel", String.class).invoke(null, levelName.toUpperCase());
        // toLevel maps unknown names to a default level instead of failing, so the name is
        // checked: "trace" matches TRACE and passes, while "verbose" is rejected with
        // IllegalArgumentException.
        Preconditions.checkArgument(levelObj.toString().equalsIgnoreCase(levelName),
                "Unsupported log level %s", levelName);

        // ~ Set log-level for the logger
        // ----------------------------------------------------------------------
        Class<?> loggerClz = Class.forName(CLASS_LOGGER);
        loggerClz.getMethod("setLevel", levelClz).invoke(loggerObj, levelObj);
    }
}
