package io.proton.common.object.exceptions;

import io.proton.common.object.ErrCode;

import java.io.IOException;

/**
 * A failed object storage operation, with the category callers branch on (for example
 * ALREADY_EXIST). The message is a String.format template when arguments follow it.
 */
public class ObjectStorageException extends IOException {
    private final ErrCode code;

    public ObjectStorageException(ErrCode code, String message, Object... args) {
        super(format(message, args));
        this.code = code;
    }

    public ObjectStorageException(ErrCode code, Throwable cause, String message, Object... args) {
        super(format(message, args), cause);
        this.code = code;
    }

    public ErrCode code() {
        return code;
    }

    /**
     * With no arguments the message is used as is, so a literal '%' needs no escaping; with
     * arguments String.format applies and a bad template throws.
     */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    @Override
    public String toString() {
        return getClass().getName() + ": [" + code + "] " + getMessage();
    }
}
