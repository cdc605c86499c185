/*
 * Reports that a fixed number of attempts all failed, and attaches the collected failures as
 * suppressed exceptions.
 */
package io.proton.core.util;

import io.proton.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class RetriesExhaustedException extends IOException {
    public RetriesExhaustedException(int numTries, Collection<Throwable> exceptions, boolean distinctByMsg) {
        super(String.format("Retries exhausted after %d attempts.", numTries));
        // Keyed by message in first-seen order, so a later failure replaces an earlier one with
        // the same message. Failures with messages a, b, a attach two exceptions: the third, then
        // b. Null messages share one key.
        if (distinctByMsg) {
            Map<String, Throwable> msg2Ex = Maps.newLinkedHashMap();
            exceptions.forEach(e -> msg2Ex.put(e.getMessage(), e));
            exceptions = msg2Ex.values();
        }
        exceptions.forEach(this::addSuppressed);
    }
}
