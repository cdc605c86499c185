/*
 * Checks RetryHandler.retry with a handler that treats only IOException as retryable. It also
 * checks the ObjectUtils key helpers: uriToKey drops the leading slash and can add a trailing one,
 * and createTempKey puts a hidden temporary name in the same directory as the original key.
 */
package io.proton.common.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryHandlerAndObjectUtilsTest {
  private final RetryHandler handler = e -> e instanceof IOException;

  @Test
  void retriesRetryableFailuresUpToTheAttemptLimitOnly() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    // The first call fails and the second succeeds, within the limit of 3.
    assertEquals("ok", handler.retry(() -> {
      if (calls.incrementAndGet() < 2) {
        throw new IOException("flaky");
      }
      return "ok";
    }, 3));

    calls.set(0);
    assertThrows(IOException.class, () -> handler.retry(() -> {
      calls.incrementAndGet();
      throw new IOException("down");
    }, 3));
    // A limit of 3 means three calls in all, after which the last IOException is thrown.
    assertEquals(3, calls.get());

    calls.set(0);
    assertThrows(IllegalStateException.class, () -> handler.retry(() -> {
      calls.incrementAndGet();
      throw new IllegalStateException("bad request");
    }, 3));
    // IllegalStateException is not retryable, so it is thrown after a single call.
    assertEquals(1, calls.get());
  }

  @Test
  void keysDropTheLeadingSlashAndTempKeysSitNextToTheOriginal() {
    assertEquals("a/b/", ObjectUtils.uriToKey(URI.create("tos://bkt/a/b"), true));
    assertEquals("a/b", ObjectUtils.uriToKey(URI.create("/a/b"), false));
    // A bucket URI with no path gives an empty key, even when a trailing slash is asked for.
    assertEquals("", ObjectUtils.uriToKey(URI.create("tos://bkt"), true));

    assertEquals("a/b/.f_COPYING_x", ObjectUtils.createTempKey("a/b/f", "x"));
    assertEquals(".f_COPYING_x", ObjectUtils.createTempKey("f", "x"));
    // A key ending in a slash has no file name to build the temporary name from, so it is refused.
    assertThrows(IllegalArgumentException.class, () -> ObjectUtils.createTempKey("a/", "x"));
    String temp = ObjectUtils.createTempKey("a/f");
    // Without a suffix a random one of 32 hex digits is used, so two calls give different keys.
    assertTrue(temp.matches("a/\\.f_COPYING_[0-9a-f]{32}"), temp);
    assertNotEquals(temp, ObjectUtils.createTempKey("a/f"));
  }
}
