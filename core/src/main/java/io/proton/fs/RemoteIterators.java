package io.proton.fs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.util.functional.FunctionRaisingIOE;

/**
 * Builds Hadoop RemoteIterators over the plain iterators the meta client returns.
 */
public final class RemoteIterators {

  private RemoteIterators() {
  }

  /**
   * Maps each item lazily as it is taken. An I/O failure that the source iterator had to wrap
   * unchecked is thrown as the IOException it carries.
   */
  public static <S, T> RemoteIterator<T> fromIterator(Iterator<S> iter,
                                                      FunctionRaisingIOE<S, T> mapper) {
    // The source iterator is mapped lazily, and hasNext may be called repeatedly.
    return new RemoteIterator<T>() {
      @Override
      public boolean hasNext() throws IOException {
        try {
          return iter.hasNext();
        } catch (UncheckedIOException e) {
          // UncheckedIOException always carries an IOException, so it is rethrown as a checked
          // exception.
          throw e.getCause();
        }
      }

      @Override
      public T next() throws IOException {
        // Going through hasNext makes an exhausted source give NoSuchElementException and turns
        // source failures into IOException here as well.
        if (!hasNext()) {
          throw new NoSuchElementException("No more items in iterator");
        }
        try {
          return mapper.apply(iter.next());
        } catch (UncheckedIOException e) {
          throw e.getCause();
        }
      }
    };
  }
}
