/*
 * Drives ConnPool with a factory that makes a fresh Conn on each miss. Conn only records whether
 * the pool closed it, so each test can tell whether a connection was lent again, dropped for age,
 * or closed for lack of room.
 */
package io.proton.core.data.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/** ConnPool lends idle connections per key, within its TTL and idle limit. */
class ConnPoolTest {
  /**
   * closed is the only state; the pool never lends a Conn back with it set, as the tests check.
   */
  private static class Conn implements Closeable {
    boolean closed;

    @Override
    public void close() {
      closed = true;
    }
  }

  @Test
  void aReleasedConnectionIsLentAgainForItsKeyOnly() throws IOException {
    try (ConnPool<String, Conn> pool = new ConnPool<>(k -> new Conn(), 4, 60_000)) {
      Conn a = pool.acquire("a");
      pool.release("a", a);
      // Key b must not get a's idle connection, so the factory makes a new one; a stays idle for
      // key a.
      assertNotSame(a, pool.acquire("b"));
      assertSame(a, pool.acquire("a"));
      assertFalse(a.closed);
    }
  }

  @Test
  void anIdleConnectionPastItsTtlIsClosedInsteadOfLent() throws Exception {
    try (ConnPool<String, Conn> pool = new ConnPool<>(k -> new Conn(), 4, 10)) {
      Conn a = pool.acquire("a");
      pool.release("a", a);
      Thread.sleep(30);
      // With a TTL of 10, a 30 ms sleep outlives it, so acquire discards a, closes it and makes a
      // new connection.
      assertNotSame(a, pool.acquire("a"));
      assertTrue(a.closed);
    }
  }

  @Test
  void connectionsBeyondTheIdleLimitAndAtCloseAreClosed() throws IOException {
    // With an idle limit of 1, a fills the only idle slot once released, so releasing b closes b
    // at once.
    ConnPool<String, Conn> pool = new ConnPool<>(k -> new Conn(), 1, 60_000);
    Conn a = pool.acquire("a");
    Conn b = pool.acquire("a");
    pool.release("a", a);
    pool.release("a", b);
    assertTrue(b.closed);
    // close shuts connections still idle in the pool, here a.
    pool.close();
    assertTrue(a.closed);
  }
}
