/*
 * Groups metrics under one name in a private registry. Subclasses create their metrics in setUp
 * through register. MetricHub.addSource calls setUp first and then attaches this registry to the
 * root under name.
 */
package io.proton.common.metric.source;

import io.proton.common.metric.MetricUtils;
import io.proton.shaded.com.codahale.metrics.Metric;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;

@SuppressWarnings("unchecked")
public abstract class Source {
  private final String name;
  private final MetricRegistry registry;

  protected Source(String name) {
    this.name = name;
    // Each source gets its own registry, so metric names only need to be unique within that
    // source.
    this.registry = new MetricRegistry();
  }

  public String name() {
    return name;
  }

  public MetricRegistry registry() {
    return registry;
  }

  // caller must call this method before using this registry
  public abstract void setUp();

  protected <T extends Metric> T register(String name, T metric) {
    return MetricUtils.registerQuietly(registry, name, metric);
  }

}
