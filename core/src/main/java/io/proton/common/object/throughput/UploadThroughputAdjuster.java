/*
 * Contract for adjusters that record the results of uploads and resize an upload semaphore from
 * them.
 */
package io.proton.common.object.throughput;

import io.proton.common.object.ResizableSemaphore;

public interface UploadThroughputAdjuster {

    void trace(long bytes, long delayMs);

    void adjustPermits(ResizableSemaphore semaphore);

    boolean supportDynThroughput();
}
