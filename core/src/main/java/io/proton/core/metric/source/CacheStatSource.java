/*
 * Publishes cache statistics as named metric gauges. Each gauge calls the supplier again on every
 * read, so it reports whichever CacheStat the supplier returns at that moment, not a snapshot
 * taken at setUp.
 */
package io.proton.core.metric.source;

import io.proton.cache.CacheStat;
import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.Gauge;

import java.util.function.Supplier;

public class CacheStatSource extends Source {
    /**
     * Called on every gauge read; the value it returns must not be null then, or the read throws.
     */
    private final Supplier<CacheStat> cacheStat;

    public CacheStatSource(String name, Supplier<CacheStat> cacheStat) {
        super(name);
        this.cacheStat = cacheStat;
    }

    @Override public void setUp() {
        register("TotalBytes", (Gauge) () -> cacheStat.get().totalBytes());
        register("UsedBytes", (Gauge) () -> cacheStat.get().usedBytes());
        register("CacheBytes", (Gauge) () -> cacheStat.get().cacheBytes());
        register("CacheBlocks", (Gauge) () -> cacheStat.get().cacheEntries());
        register("MissCount", (Gauge) () -> cacheStat.get().cacheMissCount());
        register("HitCount", (Gauge) () -> cacheStat.get().cacheHitCount());
        register("WriteBytes", (Gauge) () -> cacheStat.get().writeBytes());
        register("ReadBytes", (Gauge) () -> cacheStat.get().readBytes());
        // The hit rate comes from CacheStat itself; no counts are combined here.
        register("HitRate", (Gauge) () -> cacheStat.get().cacheHitRate());
    }
}
