/*
 * Changes a Log4j 2 logger's level through reflection, so this class loads and compiles without
 * Log4j 2 on the classpath.
 */
package io.proton.common.log;

import io.proton.shaded.com.google.common.base.Preconditions;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class Log4J2Op implements LogOp {
    private static final String CLASS_LOG4J2_ILOGGER_FACTORY = "org.apache.logging.slf4j.Log4jLoggerFactory";
    private static final String CLASS_CONFIGURATOR = "org.apache.logging.log4j.core.config.Configurator";
    private static final String CLASS_LEVEL = "org.apache.logging.log4j.Level";

    @Override
    public boolean validate() {
        try {
            Class<? extends ILoggerFactory> iloggerFactoryClz = LoggerFactory.getILoggerFactory().getClass();

            // Passes only when the active SLF4J factory is the Log4j 2 bridge's class or a
            // supertype of it; a missing class throws ClassNotFoundException and yields false.
            if (!iloggerFactoryClz.isAssignableFrom(Class.forName(CLASS_LOG4J2_ILOGGER_FACTORY))) {
                return false;
            }

            // The bridge alone is not enough; Configurator is what setLevel calls.
            Class.forName(CLASS_CONFIGURATOR);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void setLevel(String loggerName, String levelName) throws ReflectiveOperationException {
        Preconditions.checkNotNull(loggerName, "loggerName name is null");
        Preconditions.checkNotNull(levelName, "levelName is null");

        // ~ Prepare & check level
        // ----------------------------------------------------------------------
        Class<?> levelClz = Class.forName(CLASS_LEVEL);
        final Object levelObj = levelClz.getMethod("toLevel", String.class).invoke(null, levelName.toUpperCase());
        // toLevel falls back to a default level for unknown names, so the returned name is
        // compared with the input; "verbose" comes back as another level and is rejected with
        // IllegalArgumentException, which LogUtils does not catch.
        Preconditions.checkArgument(levelObj.toString().equalsIgnoreCase(levelName),
                "Unsupported log level %s", levelName);

        // ~ Set log-level for the logger
        // ----------------------------------------------------------------------
        Class<?> configuratorClz = Class.forName(CLASS_CONFIGURATOR);
        configuratorClz.getMethod("setLevel", String.class, levelClz).invoke(null, loggerName, levelObj);
    }
}
