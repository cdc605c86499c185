/*
 * Walks a tree of entries of any type T from one root, passing every directory and file to a
 * FileVisitor and counting each in a shared Progress. Each directory is listed on a pool thread,
 * and its subdirectories are visited and then handed to new pool tasks, so visitor callbacks run
 * concurrently. Each directory task owns a CompletableFuture that completes only after its listing
 * and all its children's futures finish, so the root's future marks the end of the whole tree.
 */
package io.proton.common.files;

import io.proton.shaded.com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Files<T> {
    private static final Logger LOG = LoggerFactory.getLogger(Files.class);

    private final T root;
    private final ExecutorService threadPool;
    private final FileVisitor<T> visitor;
    private final Progress progress;

    private Files(T root, ExecutorService threadPool, FileVisitor<T> visitor, boolean logProgress) {
        this.root = root;
        this.threadPool = threadPool;
        this.visitor = visitor;
        this.progress = new Progress(logProgress);
    }

    /**
     * Visits the root first; for a directory it blocks until every task below has finished, and a
     * failure in any task reaches the caller as the ExecutionException from result.get.
     */
    public void visit() throws Exception {
        if (visitor.isDir(root)) {
            visitor.visitDir(root);
            progress.refresh();

            CompletableFuture<Void> result = new CompletableFuture<>();
            threadPool.execute(() -> traverseDir(root, result));

            // Await for completion
            result.get();
        } else {
            visitor.visitFile(root);
            progress.refresh();
        }

        LOG.info("Succeed to process {} files (or dirs).", progress.count.get());
    }

    /**
     * Never blocks: instead of joining children it chains a callback, so pool threads are not held
     * by parents waiting on subdirectory tasks. An exception from listing or visiting fails this
     * directory's future, and that failure passes up the chain to the root, while children already
     * submitted keep running.
     */
    private void traverseDir(T dir, CompletableFuture<Void> result) {
        try {
            List<CompletableFuture<Void>> childrenResults = Lists.newArrayList();

            final Iterator<T> iter = visitor.listDir(dir);
            while (iter.hasNext()) {
                T child = iter.next();
                if (visitor.isDir(child)) {
                    visitor.visitDir(child);
                    progress.refresh();

                    // Traverse sub-dir in separate thread
                    CompletableFuture<Void> childResult = new CompletableFuture<>();
                    threadPool.submit(() -> traverseDir(child, childResult));
                    childrenResults.add(childResult);
                } else {
                    visitor.visitFile(child);
                    progress.refresh();
                }
            }

            // Await for completion of all children
            CompletableFuture.allOf(childrenResults.toArray(new CompletableFuture[0])).whenComplete((r, err) -> {
                // allOf over an empty list completes at once, so a directory with no
                // subdirectories finishes as soon as its listing ends; if any child failed, its
                // error is passed up.
                if (err != null) {
                    result.completeExceptionally(err);
                } else {
                    result.complete(null);
                }
            });
        } catch (Throwable e) {
            result.completeExceptionally(e);
        }
    }

    private static class Progress {
        private final boolean logProgress;
        /**
         * Atomic counters because refresh is called from several pool threads at once.
         */
        private final AtomicLong count;
        private final AtomicLong startTs;
        private final AtomicLong lastTs;

        Progress(boolean logProgress) {
            this.logProgress = logProgress;
            this.count = new AtomicLong(0L);
            this.startTs = new AtomicLong(System.currentTimeMillis());
            this.lastTs = new AtomicLong(System.currentTimeMillis());
        }

        public void refresh() {
            long n = count.getAndIncrement();
            // n is the count before this call, so lines are logged on the 1001st, 2001st and later
            // calls; e.g. 1000 entries in 2000 ms since the last line give 500.00 op/s and 2.00 ms
            // each.
            if (logProgress && n > 0 && n % 1000 == 0) {
                long curTs = System.currentTimeMillis();
                long elapsed = curTs - lastTs.getAndSet(curTs);
                double elapsedSec = elapsed / 1000d;
                double ops = 1000d / elapsedSec;
                double avgTs = elapsed / 1000d;

                LOG.info("Processed {} files or dirs, speed {} op/s, {} ms/per-request, time elapsed {}.",
                        n,
                        String.format("%.2f", ops),
                        String.format("%.2f", avgTs),
                        durationString(curTs - startTs.get()));
            }
        }
    }

    /**
     * Splits milliseconds into minutes, seconds and millis, e.g. 125042 gives "2 min 05.042 sec".
     */
    private static String durationString(long duration) {
        long seconds = duration / 1000;
        long minutes = seconds / 60;
        return String.format("%d min %02d.%03d sec", minutes, seconds % 60, duration % 1000);
    }

    // ~ Builder
    // ---------------------------------------------------------------------------

    public static <T> Builder<T> builder() {
        return new Builder<T>();
    }

    public static class Builder<T> {
        private T root;
        private ExecutorService pool;
        private FileVisitor<T> visitor;
        private boolean logProgress;

        public Builder<T> root(T root) {
            this.root = root;
            return this;
        }

        public Builder<T> threadPools(ExecutorService pool) {
            this.pool = pool;
            return this;
        }

        public Builder<T> visitor(FileVisitor<T> visitor) {
            this.visitor = visitor;
            return this;
        }

        public Builder<T> logProgress(boolean enabled) {
            this.logProgress = enabled;
            return this;
        }

        /**
         * Passes fields as set with no checks; visit relies on root, pool and visitor all having
         * been supplied.
         */
        public Files<T> build() {
            return new Files<>(this.root, this.pool, this.visitor, this.logProgress);
        }
    }
}
