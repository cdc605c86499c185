/*
 * One logging backend: a usability probe and a per-logger level setter.
 */
package io.proton.common.log;

public interface LogOp {
    boolean validate();

    void setLevel(String loggerName, String levelName) throws ReflectiveOperationException;
}
