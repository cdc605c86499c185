package io.proton.common.util;

import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one task over a list of items, in order, on the calling thread, e.g. starting every sink:
 * <pre>
 *   Tasks.foreach(sinks).throwFailureWhenFinished()
 *       .revertWith(Sink::stop).abortWith(Sink::stop).run(Sink::start);
 * </pre>
 * Every item is tried even after a failure. When any item fails, the revert task runs on the
 * items that had succeeded, and the abort task cleans up the items that failed. Failures of revert
 * and abort tasks are logged, not thrown.
 */
public class Tasks {
    private static final Logger LOG = LoggerFactory.getLogger(Tasks.class);

    private Tasks() {
    }

    @FunctionalInterface
    public interface Task<I, E extends Exception> {
        void run(I item) throws E;
    }

    public static <I> Builder<I> foreach(Iterable<I> items) {
        return new Builder<>(items);
    }

    public static class Builder<I> {
        private final Iterable<I> items;
        private boolean throwFailureWhenFinished = false;
        private Task<I, ?> revertTask;
        private Task<I, ?> abortTask;

        private Builder(Iterable<I> items) {
            Preconditions.checkArgument(items != null, "Items cannot be null");
            this.items = items;
        }

        /**
         * Throws the first failure, with the later ones suppressed in it, once all items are
         * done; without it failures are only logged and run returns false.
         */
        public Builder<I> throwFailureWhenFinished() {
            this.throwFailureWhenFinished = true;
            return this;
        }

        /**
         * Undoes the items that succeeded, when any item failed.
         */
        public Builder<I> revertWith(Task<I, ?> task) {
            this.revertTask = task;
            return this;
        }

        /**
         * Cleans up the items whose task failed, which may have been left half done.
         */
        public Builder<I> abortWith(Task<I, ?> task) {
            this.abortTask = task;
            return this;
        }

        /**
         * Returns true when every item succeeded.
         */
        public <E extends Exception> boolean run(Task<I, E> task) throws E {
            List<I> succeeded = Lists.newArrayList();
            List<I> failed = Lists.newArrayList();
            List<Exception> failures = Lists.newArrayList();
            // Items are iterated once per run, and one failure does not stop the loop. An Error
            // escapes at once, with no revert or abort.
            for (I item : items) {
                try {
                    task.run(item);
                    succeeded.add(item);
                } catch (Exception e) {
                    LOG.warn("Task failed on item {}", item, e);
                    failed.add(item);
                    failures.add(e);
                }
            }

            if (failures.isEmpty()) {
                return true;
            }
            // Revert runs before abort, each over its items in the order they were run.
            if (revertTask != null) {
                runQuietly(revertTask, succeeded.iterator(), "revert");
            }
            if (abortTask != null) {
                runQuietly(abortTask, failed.iterator(), "abort");
            }
            if (throwFailureWhenFinished) {
                Exception first = failures.get(0);
                // The same exception object may have failed several items. It is never added to
                // itself, since addSuppressed rejects self-suppression.
                for (Exception e : failures.subList(1, failures.size())) {
                    if (e != first) {
                        first.addSuppressed(e);
                    }
                }
                throwAs(first);
            }
            // Reached only when some item failed and throwFailureWhenFinished was not set.
            return false;
        }

        private static <I> void runQuietly(Task<I, ?> task, Iterator<I> items, String what) {
            while (items.hasNext()) {
                I item = items.next();
                try {
                    task.run(item);
                } catch (Exception e) {
                    LOG.warn("Failed to {} item {}", what, item, e);
                }
            }
        }

        /**
         * The task may only throw unchecked exceptions or E, so a checked one is an E.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void throwAs(Exception e) throws E {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            // The cast is erased, so the checked exception propagates unchanged.
            throw (E) e;
        }
    }
}
