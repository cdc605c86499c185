/*
 * Base for a metric sink: it keeps the configuration and the registry it reports from, and
 * subclasses define start and stop.
 */
package io.proton.common.metric.sink;

import io.proton.common.conf.Conf;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;

public abstract class Sink {
  protected final Conf conf;
  protected final MetricRegistry registry;

  public Sink(Conf conf, MetricRegistry registry) {
    this.conf = conf;
    this.registry = registry;
  }

  public abstract void start();

  public abstract void stop();
}
