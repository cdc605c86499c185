package io.proton.common.chain;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs work on the first of a list of interchangeable items (e.g. readers of one block from
 * several places). When an item cannot be created or its work fails, the item is closed and the
 * next one is created and tried, until one succeeds, none is left, or the shouldContinue rule says
 * stop; then the failure is thrown.
 *
 * @param <T> the item type
 */
public class Chain<T extends Closeable> implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(Chain.class);

  /**
   * Creates an item; items are created only when reached.
   */
  @FunctionalInterface
  public interface ItemFactory<T> {
    T create() throws IOException;
  }

  /**
   * Work done on the current item.
   */
  @FunctionalInterface
  public interface Task<T, R> {
    R run(T item) throws IOException;
  }

  /**
   * Each factory is taken out when used, so it creates at most one item, and the deque is never
   * refilled.
   */
  private final Deque<ItemFactory<T>> factories;
  private final Predicate<? super IOException> shouldContinue;
  /**
   * Null after close or once the chain has run out of items.
   */
  private T curItem;

  private Chain(Deque<ItemFactory<T>> factories, Predicate<? super IOException> shouldContinue)
      throws IOException {
    this.factories = factories;
    this.shouldContinue = shouldContinue;
    // The first item is created here, so build fails when no factory can create one; later
    // factories are not called until needed.
    this.curItem = nextItem(null);
  }

  public static <T extends Closeable> Builder<T> builder() {
    return new Builder<>();
  }

  /**
   * Runs task on the current item, moving along the chain on failure.
   */
  public synchronized <R> R run(Task<T, R> task) throws IOException {
    // Also fails after an earlier run exhausted the chain, since curItem is then left null.
    Preconditions.checkState(curItem != null, "Chain is closed or has no item left");
    while (true) {
      try {
        // Only an IOException moves the chain on; a runtime exception propagates and the item
        // stays current.
        return task.run(curItem);
      } catch (IOException e) {
        LOG.debug("Item {} failed, trying the next one", curItem, e);
        // The failed item is closed before the next one is created; close errors are only logged.
        closeQuietly(curItem);
        // Cleared first so that, if no next item can be created, the chain does not keep the
        // closed one.
        curItem = null;
        // The task runs again from the start on the new item, so it must tolerate being repeated.
        curItem = nextItem(e);
      }
    }
  }

  public synchronized T curItem() {
    return curItem;
  }

  @Override
  public synchronized void close() throws IOException {
    // Cleared first so nothing can create a new item; curItem is nulled before closing it, so a
    // second close does nothing even if this close throws.
    factories.clear();
    if (curItem != null) {
      T item = curItem;
      curItem = null;
      item.close();
    }
  }

  /**
   * Creates the next item that can be created, after the failure cause (null at the start).
   */
  private T nextItem(IOException cause) throws IOException {
    IOException last = cause;
    while (true) {
      // Checked for the failure that led here and for each create failure after it; at the start
      // cause is null and the check is skipped.
      if (last != null && !shouldContinue.test(last)) {
        throw last;
      }
      ItemFactory<T> factory = factories.pollFirst();
      if (factory == null) {
        // With no factory left, the last failure is thrown; a chain built with no factories throws
        // "Chain has no item".
        throw last != null ? last : new IOException("Chain has no item");
      }
      try {
        return factory.create();
      } catch (IOException e) {
        LOG.debug("Failed to create a chain item", e);
        if (last != null) {
          // Each failure carries the previous one as suppressed. E.g. a run fails with e1 and the
          // next create fails with e2: e2 is thrown, holding e1.
          e.addSuppressed(last);
        }
        last = e;
      }
    }
  }

  private static void closeQuietly(Closeable item) {
    try {
      item.close();
    } catch (IOException e) {
      LOG.debug("Failed to close chain item {}", item, e);
    }
  }

  public static class Builder<T extends Closeable> {
    private final Deque<ItemFactory<T>> factories = new ArrayDeque<>();
    /**
     * The default continues after every failure, so only running out of factories stops the chain.
     */
    private Predicate<? super IOException> shouldContinue = e -> true;

    private Builder() {
    }

    /**
     * Tells after a failure whether to go on to the next item; by default always. The result is
     * typed by its target, so {@code Chain.Builder<R> b = Chain.builder().shouldContinue(...)}
     * needs no type witness.
     */
    @SuppressWarnings("unchecked")
    public <S extends T> Builder<S> shouldContinue(Predicate<? super IOException> shouldContinue) {
      Preconditions.checkNotNull(shouldContinue, "shouldContinue cannot be null");
      this.shouldContinue = shouldContinue;
      // Only the compile-time type changes; the same builder is returned.
      return (Builder<S>) this;
    }

    /**
     * Goes ahead of every factory added so far, so of two addFirst calls the later one is tried
     * first.
     */
    public Builder<T> addFirst(ItemFactory<T> factory) {
      factories.addFirst(Preconditions.checkNotNull(factory, "Factory cannot be null"));
      return this;
    }

    public Builder<T> addLast(ItemFactory<T> factory) {
      factories.addLast(Preconditions.checkNotNull(factory, "Factory cannot be null"));
      return this;
    }

    /**
     * Creates the first item that can be created.
     *
     * @throws IOException the last failure when no item could be created
     */
    public Chain<T> build() throws IOException {
      // Copies the deque, so adding to the builder after build does not change this chain.
      return new Chain<>(new ArrayDeque<>(factories), shouldContinue);
    }
  }
}
