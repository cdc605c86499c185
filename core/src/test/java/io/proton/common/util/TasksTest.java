/*
 * Checks Tasks.foreach, covering revertWith, abortWith and throwFailureWhenFinished, and checks
 * that MetricSystem rolls back its sinks when one fails to start. Sinks record their calls in the
 * static EVENTS list, which is cleared before each test.
 */
package io.proton.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.metric.MetricSystem;
import io.proton.common.metric.sink.Sink;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TasksTest {
  /**
   * Static, because MetricSystem builds the sinks itself from class names, so the sinks cannot be
   * handed a test instance.
   */
  private static final List<String> EVENTS = new ArrayList<>();

  @BeforeEach
  void clearEvents() {
    EVENTS.clear();
  }

  @Test
  void metricSystemStopsTheStartedSinksWhenOneFailsToStart() {
    // The failing sink sits between two good ones, so the order of start and stop calls can be
    // seen.
    Conf conf = Conf.of(ConfKeys.METRICS_SINKS,
        Arrays.asList(GoodSink.class.getName(), BadSink.class.getName(), GoodSink.class.getName()));
    MetricSystem system = new MetricSystem(conf);

    // start rethrows the sink's own exception, with its message intact.
    IllegalStateException e = assertThrows(IllegalStateException.class, system::start);
    assertEquals("bad start", e.getMessage());
    // Every sink is tried, then the two that started are stopped, then the failed one.
    assertEquals(Arrays.asList("start", "bad", "start", "stop", "stop", "stop"), EVENTS);
  }

  @Test
  void revertsTheSucceededAndAbortsTheFailed() throws IOException {
    List<String> done = new ArrayList<>();
    // throwFailureWhenFinished makes run go on through every item and throw afterwards.
    IOException e = assertThrows(IOException.class, () -> Tasks.foreach(Arrays.asList("a", "b", "c"))
        .throwFailureWhenFinished()
        .revertWith(i -> done.add("revert " + i))
        .abortWith(i -> done.add("abort " + i))
        .run(i -> {
          if (i.equals("b")) {
            throw new IOException("b failed");
          }
          done.add("run " + i);
        }));
    assertEquals("b failed", e.getMessage());
    // "c" still runs after "b" fails. The items that succeeded are then reverted in order, then
    // the failed item is aborted, and "b"'s IOException is thrown.
    assertEquals(Arrays.asList("run a", "run c", "revert a", "revert c", "abort b"), done);
  }

  @Test
  void failuresAreThrownTogetherAfterAllItemsRan() {
    RuntimeException first = new RuntimeException("1");
    RuntimeException second = new RuntimeException("3");
    List<Integer> ran = new ArrayList<>();
    // Items 1 and 3 fail, and every revert throws.
    RuntimeException e = assertThrows(RuntimeException.class, () -> Tasks.foreach(Arrays.asList(1, 2, 3))
        .throwFailureWhenFinished()
        .revertWith(i -> {
          throw new IllegalStateException("revert failures are only logged");
        })
        .run(i -> {
          ran.add(i);
          if (i != 2) {
            throw i == 1 ? first : second;
          }
        }));
    // The first failure is thrown, and the later one is attached to it as suppressed. The reverts'
    // own exceptions do not take its place.
    assertSame(first, e);
    assertSame(second, e.getSuppressed()[0]);
    // Every item ran, despite the earlier failure.
    assertEquals(Arrays.asList(1, 2, 3), ran);
  }

  @Test
  void withoutThrowFailuresOnlyMakeRunReturnFalse() {
    List<String> reverted = new ArrayList<>();
    // With no failure, run returns true and nothing is reverted.
    assertTrue(Tasks.foreach(Arrays.asList("x")).revertWith(reverted::add).run(i -> { }));
    // Without throwFailureWhenFinished, a failure makes run return false instead of throwing.
    assertEquals(false, Tasks.foreach(Arrays.asList("x", "y")).revertWith(reverted::add).run(i -> {
      if (i.equals("y")) {
        throw new IllegalArgumentException("y");
      }
    }));
    // Only "x", the item that succeeded, is reverted.
    assertEquals(Arrays.asList("x"), reverted);
  }

  /**
   * Public and static, with the (Conf, MetricRegistry) constructor, so MetricSystem can build it
   * from its class name.
   */
  public static class GoodSink extends Sink {
    public GoodSink(Conf conf, MetricRegistry registry) {
      super(conf, registry);
    }

    @Override
    public void start() {
      EVENTS.add("start");
    }

    @Override
    public void stop() {
      EVENTS.add("stop");
    }
  }

  /**
   * Records "bad" and then throws. Its stop comes from GoodSink, which is why three "stop" events
   * appear.
   */
  public static class BadSink extends GoodSink {
    public BadSink(Conf conf, MetricRegistry registry) {
      super(conf, registry);
    }

    @Override
    public void start() {
      EVENTS.add("bad");
      throw new IllegalStateException("bad start");
    }
  }
}
