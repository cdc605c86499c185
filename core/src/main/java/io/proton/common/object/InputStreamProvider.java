package io.proton.common.object;

import java.io.InputStream;

/**
 * Gives a fresh stream over the same content on every call, so a failed upload can be retried
 * from the start. Declares no checked exception: providers that do IO rethrow its failures
 * unchecked.
 */
@FunctionalInterface
public interface InputStreamProvider {
    /**
     * Every call must return a new stream that starts at the first byte of the content.
     */
    InputStream newStream();
}
