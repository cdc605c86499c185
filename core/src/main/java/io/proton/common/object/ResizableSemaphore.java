/*
 * A counting semaphore whose maximum can change while in use. Every state change happens under one
 * lock, and blocked acquirers wait on its condition.
 */
package io.proton.common.object;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is for supporting the resize of the upload parts concurrency.
 */
public class ResizableSemaphore {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition permitsAvailable = lock.newCondition();
    private volatile int availablePermits;
    private volatile int maxPermits;

    ResizableSemaphore(int initialPermits) {
        availablePermits = initialPermits;
        maxPermits = initialPermits;
    }

    public void acquire() throws InterruptedException {
        lock.lock();
        try {
            // A loop rather than a single wait, so a thread that wakes spuriously or loses the
            // permit to another thread waits again.
            while (availablePermits <= 0) {
                permitsAvailable.await();
            }
            availablePermits--;
        } finally {
            lock.unlock();
        }
    }

    public void release() {
        lock.lock();
        try {
            // Releases beyond maxPermits are dropped, so permits still held when the limit shrinks
            // are absorbed. Example: max 4 with all 4 held, then resize(2), leaves 0 available.
            // The next two releases bring the count to 2, and the last two are ignored.
            if (availablePermits < maxPermits) {
                availablePermits++;
                permitsAvailable.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public void resize(int newPermits) {
        lock.lock();
        try {
            if (newPermits > maxPermits) {
                availablePermits += (newPermits - maxPermits);
                maxPermits = newPermits;
            } else if (newPermits < maxPermits) {
                // Floored at zero, so shrinking below the number of held permits leaves none
                // available instead of a negative count.
                availablePermits = Math.max(0, availablePermits - (maxPermits - newPermits));
                maxPermits = newPermits;
            }
            if (availablePermits > 0) {
                // Wakes a single waiter; others proceed as later releases signal.
                permitsAvailable.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public int getMaxPermits() {
        lock.lock();
        try {
            return maxPermits;
        } finally {
            lock.unlock();
        }
    }
}
