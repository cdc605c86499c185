/*
 * Scales an upload permit count by how the measured upload rate changes from one adjustPermits
 * call to the next. trace adds uploaded bytes to a running total. throughput turns the bytes added
 * since the last measurement into KB per second. adjustPermits compares that rate with the rate
 * seen on the previous call, then grows permits by one or halves them.
 */
package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvgThroughputBaseAdjuster implements UploadThroughputAdjuster {
    private static final Logger LOG = LoggerFactory.getLogger(AvgThroughputBaseAdjuster.class);
    private final int maxPermits;
    private final double increaseRatio;
    private final double decreaseRatio;
    private final AtomicLong accUploadedBytes = new AtomicLong(0L);
    /**
     * Rate from the previous adjustPermits call. It starts at 0, so the first call adds a permit
     * whenever any nonzero rate has been measured.
     */
    private volatile double lastThroughput;
    private volatile double currentThroughput;
    private volatile long lastCheckTime = System.currentTimeMillis();
    private volatile long lastAccBytes;

    public AvgThroughputBaseAdjuster(int maxPermits, double increaseRatio, double decreaseRatio) {
        this.maxPermits = maxPermits;
        this.increaseRatio = increaseRatio;
        this.decreaseRatio = decreaseRatio;
    }

    @Override
    public synchronized void trace(long bytes, long delayMs) {
        accUploadedBytes.getAndAdd(bytes);
    }

    @Override
    public void adjustPermits(ResizableSemaphore semaphore) {
        double currentThroughput = throughput();

        int oldPermits = semaphore.getMaxPermits();
        int newPermits = oldPermits;
        // Example with increaseRatio 1.2 and decreaseRatio 0.8, previous rate 100 KB/s: a rate of
        // 130 adds one permit, capped at maxPermits. A rate of 70 halves the permits but keeps at
        // least 2. Any rate from 80 to 120 leaves them unchanged.
        if (currentThroughput > lastThroughput * increaseRatio) {
            newPermits = Math.min(maxPermits, oldPermits + 1);
        } else if (currentThroughput < lastThroughput * decreaseRatio) {
            newPermits = Math.max(2, oldPermits / 2);
        }
        if (newPermits != oldPermits) {
            semaphore.resize(newPermits);
            LOG.debug("Adjust parallelism from {} to {} since throughput changed from {}KB/s to  {}KB/s", oldPermits,
                    newPermits, String.format("%.2f", lastThroughput), String.format("%.2f", currentThroughput));
        }
        lastThroughput = currentThroughput;
    }

    @Override
    public boolean supportDynThroughput() {
        return true;
    }

    private synchronized double throughput() {
        long currentTime = System.currentTimeMillis();
        long currentAccBytes = accUploadedBytes.get();

        double uploadedBytes = (currentAccBytes - lastAccBytes) / 1024.0;
        double duration = (currentTime - lastCheckTime) / 1000.0;

        // With no new bytes or no elapsed time, the measuring window stays open and the previous
        // rate is returned. A quiet interval therefore repeats the old rate instead of reporting
        // zero.
        if (duration > 0 && uploadedBytes > 0) {
            currentThroughput = (uploadedBytes / duration);
            lastAccBytes = currentAccBytes;
            lastCheckTime = currentTime;
        }

        return currentThroughput;
    }
}
