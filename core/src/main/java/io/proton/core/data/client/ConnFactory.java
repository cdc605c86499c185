package io.proton.core.data.client;

import java.io.Closeable;
import java.io.IOException;

/**
 * Opens a new connection to the server a key names; {@link ConnPool} calls it when it has no idle
 * connection to lend.
 */
public interface ConnFactory<K, C extends Closeable> {
  /**
   * The returned connection belongs to the caller, who either releases it to the pool or closes
   * it.
   */
  C create(K key) throws IOException;
}
