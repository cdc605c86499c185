/*
 * Times a block of code: it takes a start time at construction, and each call to close records the
 * elapsed nanoseconds into the given Timer.
 */
package io.proton.common.metric;

import io.proton.shaded.com.codahale.metrics.Timer;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

public class DurationContext implements Closeable {
  private final Timer metric;
  private final long startTsNano;

  public DurationContext(Timer metric) {
    this.metric = metric;
    this.startTsNano = System.nanoTime();
  }

  @Override
  public void close() {
    metric.update(System.nanoTime() - startTsNano, TimeUnit.NANOSECONDS);
  }
}
