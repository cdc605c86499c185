package io.proton.core.metric.source;

import io.proton.cache.CacheStat;
import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.Gauge;
import io.proton.shaded.com.codahale.metrics.Metric;

import java.util.function.Supplier;

/**
 * Exposes cache counters as gauges that call the supplier on every read, so values follow
 * whichever CacheStat it returns at that moment.
 */
public class CacheStatSource extends Source {
    private final Supplier<CacheStat> cacheStat;

    public CacheStatSource(String name, Supplier<CacheStat> cacheStat) {
        super(name);
        this.cacheStat = cacheStat;
    }

    @Override public void setUp() {
        // Each gauge fetches the stat again, so one metrics poll may read several different
        // snapshots.
        register("TotalBytes", (Metric) ((Gauge) () -> cacheStat.get().totalBytes()));
        register("UsedBytes", (Metric) ((Gauge) () -> cacheStat.get().usedBytes()));
        register("CacheBytes", (Metric) ((Gauge) () -> cacheStat.get().cacheBytes()));
        // The metric name speaks of blocks while the value comes from cacheEntries, matching the
        // protobuf field named cacheBlocks.
        register("CacheBlocks", (Metric) ((Gauge) () -> cacheStat.get().cacheEntries()));
        register("MissCount", (Metric) ((Gauge) () -> cacheStat.get().cacheMissCount()));
        register("HitCount", (Metric) ((Gauge) () -> cacheStat.get().cacheHitCount()));
        register("WriteBytes", (Metric) ((Gauge) () -> cacheStat.get().writeBytes()));
        register("ReadBytes", (Metric) ((Gauge) () -> cacheStat.get().readBytes()));
        register("HitRate", (Metric) ((Gauge) () -> cacheStat.get().cacheHitRate()));
    }
}
