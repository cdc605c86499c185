/*
 * Scales an upload permit count by the average delay per request. trace sums delays and counts
 * requests. Each adjustPermits call drains both counters through avgDelayTime, so each decision
 * covers only the requests traced since the previous call. A call with no traced requests changes
 * nothing.
 */
package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;
import io.proton.shaded.org.apache.commons.lang3.tuple.Pair;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayTimeBasedAdjuster implements UploadThroughputAdjuster {
    private static final Logger LOG = LoggerFactory.getLogger(DelayTimeBasedAdjuster.class);
    private final AtomicLong accDelayTimes = new AtomicLong(0L);
    private final AtomicLong accRequestNum = new AtomicLong(0L);
    private final int maxPermits;
    private final long delayThreshold;

    public DelayTimeBasedAdjuster(int maxPermits, long delayThreshold) {
        this.maxPermits = maxPermits;
        this.delayThreshold = delayThreshold;
    }

    @Override
    public synchronized void trace(long bytes, long delayMs) {
        accDelayTimes.addAndGet(delayMs);
        accRequestNum.incrementAndGet();
    }

    @Override
    public void adjustPermits(ResizableSemaphore semaphore) {
        Pair<Long, Double> stat = avgDelayTime();
        Long requestNum = stat.getKey();
        Double avgDelayTime = stat.getValue();
        if (requestNum > 0) {
            boolean delayed = avgDelayTime > delayThreshold;
            int oldPermits = semaphore.getMaxPermits();
            int newPermits;
            if (delayed) {
                // When delayed, permits above half of maxPermits are halved and lower counts drop
                // by one, never below 2. For example, with maxPermits 16, 12 becomes 6, then 6
                // becomes 5. Otherwise one permit is added, capped at maxPermits.
                newPermits = Math.max(oldPermits > maxPermits / 2 ? oldPermits / 2 : oldPermits - 1, 2);
            } else {
                newPermits = Math.min(oldPermits + 1, maxPermits);
            }
            if (newPermits != oldPermits) {
                LOG.debug("Adjust parallelism from {} to {} according the average delay {}ms of {} requests",
                        oldPermits, newPermits, String.format("%.2f", avgDelayTime), requestNum);
                semaphore.resize(newPermits);
            }
        }
    }

    @Override
    public boolean supportDynThroughput() {
        return true;
    }

    /**
     * Both counters are read and reset under this object's lock, which trace also holds. A
     * concurrent trace therefore lands entirely in this window or entirely in the next one.
     */
    private synchronized Pair<Long, Double> avgDelayTime() {
        long requestNum = accRequestNum.getAndSet(0L);
        long totalDelayTime = accDelayTimes.getAndSet(0L);
        double avgDelayTime = requestNum > 0 ? totalDelayTime * 1.0 / requestNum : 0.0;
        return Pair.of(requestNum, avgDelayTime);
    }
}
