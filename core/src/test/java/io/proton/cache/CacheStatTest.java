/*
 * Checks CacheStat through one run of caching, eviction, hit and miss updates. It then checks that
 * copy equals its source and that update adds another stat's counts and totals into the receiver.
 */
package io.proton.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CacheStatTest {

  @Test
  void countersFollowCachingAndEvictionAndHitRateIsHitsOverLookups() {
    CacheStat stat = new CacheStat("disk", 100, 30);
    assertEquals(0.0, stat.cacheHitRate());
    stat.onCacheKey(40);
    stat.onCacheKey(10);
    stat.onEvictKey(40);
    // 3 hits and 1 miss give a hit rate of 3 / (3 + 1) = 0.75.
    stat.updateCacheHitCount(3).updateCacheMissCount(1);
    // Caching 40 and then 10, then evicting the 40, leaves 10 bytes in 1 entry.
    assertEquals(10, stat.cacheBytes());
    assertEquals(1, stat.cacheEntries());
    assertEquals(0.75, stat.cacheHitRate());
    assertEquals(70, stat.remainingBytes());

    // Adding the copy to itself doubles hits to 6 and total bytes to 200. Hits and misses scale
    // together, so the hit rate stays 0.75.
    CacheStat sum = stat.copy().update(stat);
    assertEquals(stat, stat.copy());
    assertEquals(6, sum.cacheHitCount());
    assertEquals(200, sum.totalBytes());
    assertEquals(0.75, sum.cacheHitRate());
  }
}
