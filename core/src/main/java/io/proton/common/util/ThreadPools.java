package io.proton.common.util;

import io.proton.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread pools of daemon threads, so a client's pools never keep the JVM alive.
 */
public class ThreadPools {
    private static final Logger LOG = LoggerFactory.getLogger(ThreadPools.class);

    private ThreadPools() {
    }

    /**
     * Daemon threads named prefix-0, prefix-1, ...; an uncaught failure is logged.
     */
    public static ThreadFactory newDaemonThreadFactory(String prefix) {
        // %d takes a counter of this factory, starting at 0.
        return new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat(prefix + "-%d")
                .setUncaughtExceptionHandler(
                        (t, e) -> LOG.error("Uncaught exception in thread {}", t.getName(), e))
                .build();
    }

    /**
     * Up to maxThreads threads, started on demand; idle threads end after keepAliveMillis, and
     * tasks beyond maxThreads wait in an unbounded queue.
     */
    public static ExecutorService newCachedPool(String prefix, int maxThreads, long keepAliveMillis) {
        // Core size equals max size because, with an unbounded queue, threads beyond the core are
        // never started and tasks would queue instead.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                maxThreads, maxThreads, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), newDaemonThreadFactory(prefix));
        // Lets idle core threads end too, so an unused pool holds no threads. keepAliveMillis must
        // then be positive, or this call throws.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * A scheduler of poolSize daemon threads; cancelled tasks leave its queue at once.
     */
    public static ScheduledExecutorService newScheduleWorkerPool(String prefix, int poolSize) {
        ScheduledThreadPoolExecutor pool =
                new ScheduledThreadPoolExecutor(poolSize, newDaemonThreadFactory(prefix));
        pool.setRemoveOnCancelPolicy(true);
        return pool;
    }

    /**
     * Stops taking tasks, waits up to the timeout for running ones, then interrupts what is left.
     * Returns true when the pool ended in time.
     */
    public static boolean shutdown(ExecutorService pool, long timeout, TimeUnit unit) {
        // A null pool counts as already ended.
        if (pool == null) {
            return true;
        }
        pool.shutdown();
        try {
            if (pool.awaitTermination(timeout, unit)) {
                return true;
            }
            LOG.warn("Thread pool did not end within {} {}, interrupting its threads.", timeout, unit);
            pool.shutdownNow();
            // The second wait uses the full timeout again, so this call can take up to twice the
            // timeout.
            return pool.awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            // The pool is still told to stop, and the interrupt flag is restored so the caller
            // sees it.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
