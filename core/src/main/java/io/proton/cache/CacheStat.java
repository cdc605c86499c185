/*
 * Tracks capacity and cache counters for one named cache, each held in its own AtomicLong.
 * Counters move by signed deltas through the update methods. onCacheKey and onEvictKey adjust
 * cached bytes and entry count together. reset overwrites every counter from another stat, update
 * adds another stat's values on top, and copy builds a snapshot by reset. Each field changes
 * atomically on its own, but reading several fields is not one atomic snapshot.
 */
package io.proton.cache;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class CacheStat {

  /**
   * Shared sentinel with total and used both -1, so remainingBytes is 0 and every other counter
   * starts at 0.
   */
  public static final CacheStat UNKNOWN = new CacheStat("unknown", -1, -1);

  private final String name;

  private final AtomicLong totalBytes;
  private final AtomicLong usedBytes;

  private final AtomicLong cacheBytes;
  private final AtomicLong cacheEntries;

  private final AtomicLong cacheMissCount; // miss count since start
  private final AtomicLong cacheHitCount;  // hit count since start

  private final AtomicLong writeBytes; // write bytes since start
  private final AtomicLong readBytes;  // read bytes since start

  private final AtomicLong pendingBytes;

  /**
   * Only the capacity figures come from the caller; every cache, hit, traffic and pending counter
   * starts at zero.
   */
  public CacheStat(String name, long totalBytes, long usedBytes) {
    this.name = name;

    this.totalBytes = new AtomicLong(totalBytes);
    this.usedBytes = new AtomicLong(usedBytes);
    this.cacheBytes = new AtomicLong(0);
    this.cacheEntries = new AtomicLong(0);

    this.cacheMissCount = new AtomicLong(0);
    this.cacheHitCount = new AtomicLong(0);
    this.writeBytes = new AtomicLong(0);
    this.readBytes = new AtomicLong(0);
    this.pendingBytes = new AtomicLong(0);
  }

  public String name() {
    return name;
  }

  public long totalBytes() {
    return totalBytes.get();
  }

  public long usedBytes() {
    return usedBytes.get();
  }

  /**
   * Not clamped: total 100 and used 30 give 70, while used above total gives a negative result.
   */
  public long remainingBytes() {
    return totalBytes() - usedBytes();
  }

  public long cacheBytes() {
    return cacheBytes.get();
  }

  public long cacheEntries() {
    return cacheEntries.get();
  }


  public long cacheMissCount() {
    return cacheMissCount.get();
  }

  public long cacheHitCount() {
    return cacheHitCount.get();
  }
  
  public double cacheHitRate() {
    // addExact throws ArithmeticException if the two counts overflow a long. For example, 3 hits
    // and 1 miss give 0.75, and with no lookups yet the rate is 0.0 rather than a division by
    // zero.
    long count = Math.addExact(cacheMissCount.get(), cacheHitCount.get());
    return count == 0 ? 0.0 : (double)cacheHitCount.get() / count;
  }

  public long writeBytes() {
    return writeBytes.get();
  }

  public long readBytes() {
    return readBytes.get();
  }

  public long pendingBytes() {
    return pendingBytes.get();
  }

  /**
   * Sets each field in turn from other's current values and returns this, so it can be chained as
   * copy does.
   */
  public CacheStat reset(CacheStat other) {
    totalBytes.set(other.totalBytes());
    usedBytes.set(other.usedBytes());

    cacheBytes.set(other.cacheBytes());
    cacheEntries.set(other.cacheEntries());

    cacheMissCount.set(other.cacheMissCount());
    cacheHitCount.set(other.cacheHitCount());

    writeBytes.set(other.writeBytes());
    readBytes.set(other.readBytes());
    pendingBytes.set(other.pendingBytes());

    return this;
  }

  /**
   * Adds rather than replaces, including totalBytes and usedBytes, so merging two stats that each
   * report a total of 100 yields 200.
   */
  public CacheStat update(CacheStat other) {
    updateTotalBytes(other.totalBytes());
    updateUsedBytes(other.usedBytes());

    updateCacheBytes(other.cacheBytes());
    updateCacheEntries(other.cacheEntries());

    updateCacheMissCount(other.cacheMissCount());
    updateCacheHitCount(other.cacheHitCount());

    updateWriteBytes(other.writeBytes());
    updateReadBytes(other.readBytes());
    updatePendingBytes(other.pendingBytes());

    return this;
  }

  /**
   * Delta may be negative; every update method returns this so calls can be chained.
   */
  public CacheStat updateTotalBytes(long delta) {
    totalBytes.addAndGet(delta);
    return this;
  }

  public CacheStat updateUsedBytes(long delta) {
    usedBytes.addAndGet(delta);
    return this;
  }

  public CacheStat updateCacheBytes(long delta) {
    cacheBytes.addAndGet(delta);
    return this;
  }

  public CacheStat updateCacheEntries(long delta) {
    cacheEntries.addAndGet(delta);
    return this;
  }

  public CacheStat updateCacheMissCount(long delta) {
    cacheMissCount.addAndGet(delta);
    return this;
  }

  public CacheStat updateCacheHitCount(long delta) {
    cacheHitCount.addAndGet(delta);
    return this;
  }

  public CacheStat updateWriteBytes(long delta) {
    writeBytes.addAndGet(delta);
    return this;
  }

  public CacheStat updateReadBytes(long delta) {
    readBytes.addAndGet(delta);
    return this;
  }

  public CacheStat updatePendingBytes(long delta) {
    pendingBytes.addAndGet(delta);
    return this;
  }

  /**
   * Pair each onCacheKey with an onEvictKey of the same size: caching 10 then evicting 10 brings
   * bytes and entries back to where they were.
   */
  public void onCacheKey(long size) {
    updateCacheBytes(size);
    updateCacheEntries(1);
  }

  public void onEvictKey(long size) {
    updateCacheBytes(-size);
    updateCacheEntries(-1);
  }

  /**
   * The constructor sets name and capacity, then reset overwrites every counter from this,
   * including total and used again.
   */
  public CacheStat copy() {
    return new CacheStat(name(), totalBytes(), usedBytes()).reset(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CacheStat)) return false;
    CacheStat that = (CacheStat) o;

    // Compares name and the current value of every counter, so equality and hashCode change
    // whenever a counter moves.
    return Objects.equals(name(), that.name()) &&
           Objects.equals(totalBytes(), that.totalBytes()) &&
           Objects.equals(usedBytes(), that.usedBytes()) &&
           Objects.equals(cacheBytes(), that.cacheBytes()) &&
           Objects.equals(cacheEntries(), that.cacheEntries()) &&
           Objects.equals(cacheMissCount(), that.cacheMissCount()) &&
           Objects.equals(cacheHitCount(), that.cacheHitCount()) &&
           Objects.equals(writeBytes(), that.writeBytes()) &&
           Objects.equals(readBytes(), that.readBytes()) &&
           Objects.equals(pendingBytes(), that.pendingBytes());
  }

  @Override
  public int hashCode() {
    return Objects.hash(name(), totalBytes(), usedBytes(), cacheBytes(), cacheEntries(), cacheMissCount(), cacheHitCount(), writeBytes(), readBytes(), pendingBytes());
  }

  @Override
  public String toString() {
    // The entry count is printed under the label cacheBlocks, not cacheEntries.
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("totalBytes", totalBytes.get())
      .add("usedBytes", usedBytes.get())
      .add("cacheBytes", cacheBytes.get())
      .add("cacheBlocks", cacheEntries.get())
      .add("cacheMissCount", cacheMissCount.get())
      .add("cacheHitCount", cacheHitCount.get())
      .add("writeBytes", writeBytes.get())
      .add("readBytes", readBytes.get())
      .add("pendingBytes", pendingBytes.get())
      .toString();
  }
}
