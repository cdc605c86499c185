package io.proton.common.object.tos.notifier;

import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * The outcome of one notifier run: which notifier, whether it succeeded, and why not.
 */
public class NotifierState {
    private final String name;
    private final boolean success;
    private final String message;

    /**
     * A run that did not succeed and gives no reason.
     */
    public NotifierState(String name) {
        this(name, false, null);
    }

    /**
     * A run with no message; success is whatever the caller passes.
     */
    public NotifierState(String name, boolean success) {
        this(name, success, null);
    }

    /**
     * message may be null; both shorter constructors pass null.
     */
    public NotifierState(String name, boolean success, String message) {
        this.name = name;
        this.success = success;
        this.message = message;
    }

    public String name() {
        return name;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("success", success)
                .add("message", message)
                .toString();
    }
}
