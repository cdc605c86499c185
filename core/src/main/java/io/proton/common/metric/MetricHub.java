/*
 * Holds one process-wide root registry. Each Source added here is set up first, and its own
 * registry is then registered into the root under its name.
 */
package io.proton.common.metric;

import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;

public class MetricHub {
  private static final MetricRegistry ROOT = new MetricRegistry();

  private MetricHub() {
  }

  public static MetricRegistry registry() {
    return ROOT;
  }

  public static void addSource(Source source) {
    source.setUp();
    MetricUtils.registerQuietly(ROOT, source.name(), source.registry());
  }
}
