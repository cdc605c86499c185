package io.proton.core.data.client;

import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps idle connections per key for reuse. A connection idle longer than the TTL is closed rather
 * than lent, since the server may have dropped it by then; at most maxIdle connections are kept in
 * all, and a connection released beyond that is closed.
 */
public class ConnPool<K, C extends Closeable> implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(ConnPool.class);

  private final ConnFactory<K, C> factory;
  private final int maxIdle;
  private final long ttlMs;
  private final Map<K, Deque<Idle<C>>> idle = new HashMap<>();
  private int idleCount;
  private boolean closed;

  public ConnPool(ConnFactory<K, C> factory, int maxIdle, long ttlMs) {
    // With maxIdle 0 nothing is kept idle, and every released connection is closed.
    Preconditions.checkArgument(maxIdle >= 0, "maxIdle should be >= 0");
    this.factory = factory;
    this.maxIdle = maxIdle;
    this.ttlMs = ttlMs;
  }

  /**
   * Lends the most recently released live connection for the key, else opens a new one.
   */
  public C acquire(K key) throws IOException {
    // Only the idle lookup holds the lock. A new connection is opened outside it, so a slow
    // connect does not block other callers.
    synchronized (this) {
      Preconditions.checkState(!closed, "ConnPool is closed.");
      Deque<Idle<C>> conns = idle.get(key);
      long now = System.currentTimeMillis();
      while (conns != null && !conns.isEmpty()) {
        Idle<C> c = conns.pollFirst();
        // Every entry taken is counted, live or expired, so idleCount stays equal to the entries
        // left in the deques.
        idleCount--;
        // For example, with ttlMs 60000, a connection released 61 s ago is closed and the next one
        // for the key is tried.
        if (now - c.since <= ttlMs) {
          return c.conn;
        }
        CommonUtils.runQuietly(c.conn::close);
      }
    }
    return factory.create(key);
  }

  /**
   * Hands back a connection that is ready for its next use; one in an unknown state must be closed
   * by the caller instead.
   */
  public void release(K key, C conn) {
    synchronized (this) {
      if (!closed && idleCount < maxIdle) {
        // The newest connection goes to the head, so acquire takes the most recently released one
        // and older ones stay behind it.
        idle.computeIfAbsent(key, k -> new ArrayDeque<>()).addFirst(new Idle<>(conn));
        idleCount++;
        return;
      }
    }
    // Closing happens outside the lock. After close(), every released connection is closed instead
    // of kept.
    CommonUtils.runQuietly(conn::close);
  }

  @Override
  public synchronized void close() {
    closed = true;
    for (Iterator<Deque<Idle<C>>> it = idle.values().iterator(); it.hasNext(); ) {
      for (Idle<C> c : it.next()) {
        CommonUtils.runQuietly(c.conn::close);
      }
      it.remove();
    }
    idleCount = 0;
    LOG.debug("Closed connection pool.");
  }

  private static class Idle<C> {
    private final C conn;
    /**
     * The idle time is counted from release, not from when the connection was opened.
     */
    private final long since = System.currentTimeMillis();

    Idle(C conn) {
      this.conn = conn;
    }
  }
}
