/*
 * Tests the Files walker on an in-memory tree with a pool of two threads. Every node must be
 * visited once, with each directory before its children. The walk must log how many nodes it
 * processed. A failing visit must come back from visit as an ExecutionException whose cause is the
 * original IOException. A log4j appender attached to the Files logger captures the rendered
 * messages for the count check.
 */
package io.proton.common.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class FilesTest {
  /** A tree of names: "/" holds a, b and f1; a holds a/c and f2; a/c holds f3. */
  static final Map<String, List<String>> TREE = Map.of(
      "/", List.of("a", "b", "f1"), "a", List.of("a/c", "f2"), "b", List.of(), "a/c", List.of("f3"));

  /**
   * Stamps each node with a rising sequence number. The concurrent map and atomic counter are
   * needed because the walk calls the visitor from pool threads.
   */
  static class Visitor implements FileVisitor<String> {
    final Map<String, Integer> order = new ConcurrentHashMap<>();
    final AtomicInteger seq = new AtomicInteger();
    /**
     * The name whose visit throws; null means no visit fails.
     */
    final String failOn;

    Visitor(String failOn) {
      this.failOn = failOn;
    }

    public boolean isDir(String f) {
      return TREE.containsKey(f);
    }

    public Iterator<String> listDir(String dir) {
      return TREE.get(dir).iterator();
    }

    public void visitFile(String f) throws IOException {
      if (f.equals(failOn)) {
        throw new IOException("cannot visit " + f);
      }
      order.put(f, seq.incrementAndGet());
    }

    public void visitDir(String d) {
      order.put(d, seq.incrementAndGet());
    }
  }

  @Test
  void walksEveryNodeParentFirstCountsThemAndSurfacesFailures() throws Exception {
    StringBuilder log = new StringBuilder();
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent e) {
        log.append(e.getRenderedMessage());
      }

      public void close() {}

      public boolean requiresLayout() {
        return false;
      }
    };
    Logger.getLogger(Files.class).addAppender(appender);
    Logger.getLogger(Files.class).setLevel(Level.INFO);
    ExecutorService pool = Executors.newFixedThreadPool(2);
    try {
      Visitor v = new Visitor(null);
      Files.<String>builder().root("/").threadPools(pool).visitor(v).build().visit();
      // Seven nodes are counted, directories included: /, a, b, a/c, f1, f2 and f3.
      assertEquals(7, v.order.size());
      // A lower stamp means an earlier visit, so each parent was visited before its children. The
      // order of nodes in separate branches is not checked.
      assertTrue(v.order.get("/") < v.order.get("a") && v.order.get("a") < v.order.get("a/c"));
      assertTrue(v.order.get("a/c") < v.order.get("f3") && v.order.get("a") < v.order.get("f2"));
      // The logged count includes directories, matching the seven stamps.
      assertTrue(log.toString().contains("process 7 files"), log.toString());

      Files<String> failing = Files.<String>builder().root("/").threadPools(pool)
          .visitor(new Visitor("f3")).build();
      // The IOException from f3 surfaces from visit wrapped in an ExecutionException.
      ExecutionException e = assertThrows(ExecutionException.class, failing::visit);
      assertInstanceOf(IOException.class, e.getCause());
    } finally {
      // The appender is detached and the pool stopped in finally, so later tests are unaffected
      // even if an assertion fails.
      Logger.getLogger(Files.class).removeAppender(appender);
      pool.shutdownNow();
    }
  }
}
