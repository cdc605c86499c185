package io.proton.common.object.tos.token;

/**
 * Fetches the value for a key when a cache has none or only an expired one.
 */
@FunctionalInterface
public interface Loader<K, V> {
    /**
     * An exception thrown here reaches the caller of the cache, and no token is stored.
     */
    V load(K key);
}
