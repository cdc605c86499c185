/*
 * Pairs an upload's result with the delay measured for it, which ObjectWriter passes to the
 * throughput adjuster.
 */
package io.proton.common.object;

public class PutDataResult<T> {
    private final T result;
    private final long delay;

    public PutDataResult(T result, long delay) {
        this.result = result;
        this.delay = delay;
    }

    public T result() {
        return result;
    }

    public long delay() {
        return delay;
    }
}
