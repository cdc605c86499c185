package io.proton.common.metric;

import io.proton.shaded.com.codahale.metrics.Metric;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration that tolerates names already taken, so that a source or a metric set up twice (for
 * example by two file system instances in one JVM) does not fail its caller.
 */
public class MetricUtils {
  private static final Logger LOG = LoggerFactory.getLogger(MetricUtils.class);

  private MetricUtils() {
  }

  /**
   * Registers metric under name; a metric set or registry is mounted with name as the prefix of
   * its metrics. When the name is taken by a metric of the same kind, that metric is returned so
   * both callers update one; otherwise the given metric is returned unregistered.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Metric> T registerQuietly(MetricRegistry registry, String name,
      T metric) {
    try {
      // Registering a taken name throws IllegalArgumentException, which is caught below instead of
      // reaching the caller.
      return registry.register(name, metric);
    } catch (IllegalArgumentException e) {
      Metric existing = registry.getMetrics().get(name);
      // The existing metric must be an instance of the given metric's class. A metric of another
      // class keeps the name.
      if (existing != null && metric.getClass().isInstance(existing)) {
        return (T) existing;
      }
      LOG.debug("Metric {} is already registered, skip it: {}", name, e.getMessage());
      // The returned metric is not in the registry, so updates to it are not reported.
      return metric;
    }
  }
}
