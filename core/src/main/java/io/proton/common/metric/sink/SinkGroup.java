/*
 * Builds sinks by reflection from the class names listed under METRICS_SINKS. Each named class
 * must extend Sink and declare a constructor taking (Conf, MetricRegistry). An empty list gives no
 * sinks.
 */
package io.proton.common.metric.sink;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;

public class SinkGroup {
  private SinkGroup() {
  }

  public static List<Sink> createSinks(Conf conf, MetricRegistry registry) throws Exception {
    List<String> sinkImpls = conf.get(ConfKeys.METRICS_SINKS);
    List<Sink> sinks = Lists.newArrayList();

    // reflect to create instance
    for (String sinkImpl : sinkImpls) {
      // Any lookup, cast or constructor failure propagates out of this method, and the sinks
      // already built are dropped without being started.
      Class<?> clazz = Class.forName(sinkImpl);
      Sink sink = (Sink) clazz.getDeclaredConstructor(Conf.class, MetricRegistry.class)
          .newInstance(conf, registry);
      sinks.add(sink);
    }
    return sinks;
  }

}
