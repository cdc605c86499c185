package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;

/**
 * Used when no strategy is configured; permits stay fixed and supportDynThroughput reports false.
 */
public class NoopThroughputAdjuster implements UploadThroughputAdjuster {
    @Override
    public void trace(long bytes, long delayMs) {
        // By design, it's look nothing.
    }

    @Override
    public void adjustPermits(ResizableSemaphore semaphore) {
        // By design, it's look nothing.
    }

    @Override
    public boolean supportDynThroughput() {
        return false;
    }
}
