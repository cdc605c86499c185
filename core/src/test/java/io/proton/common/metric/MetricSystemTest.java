/*
 * Tests MetricSystem start and stop together with its sinks. With no sinks configured, a JMX sink
 * publishes the registered cache source, so its hit rate can be read from the platform MBean
 * server until stop removes it. When sinks are named by class, each named sink is started and
 * stopped. A class name that cannot be found fails with ClassNotFoundException.
 */
package io.proton.common.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.metric.sink.JmxSink;
import io.proton.common.metric.sink.Sink;
import io.proton.core.metric.source.CacheStatSource;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class MetricSystemTest {
  /**
   * Static, because the sink is created from its class name and the test never holds a reference
   * to it.
   */
  static final List<String> EVENTS = new ArrayList<>();

  /** Records its start and stop. */
  public static class RecordingSink extends Sink {
    public RecordingSink(Conf conf, MetricRegistry registry) {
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

  @Test
  void defaultJmxSinkShowsCacheCountersUntilStopped() throws Exception {
    // 3 hits and 1 miss give a hit rate of 0.75, which the JMX attribute below must show.
    CacheStat stat = new CacheStat("c", 100, 10).updateCacheHitCount(3).updateCacheMissCount(1);
    // The source is added to the shared MetricHub before the system starts.
    MetricHub.addSource(new CacheStatSource("a1cache", () -> stat));
    MetricSystem system = new MetricSystem(Conf.of());
    system.start();
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    // Matches the MBean named after the source plus .HitRate, whatever its other key properties
    // are.
    ObjectName pattern = new ObjectName(JmxSink.DOMAIN + ":name=a1cache.HitRate,*");
    try {
      Set<ObjectName> names = server.queryNames(pattern, null);
      assertEquals(1, names.size());
      assertEquals(0.75, server.getAttribute(names.iterator().next(), "Value"));
    } finally {
      system.stop();
    }
    // After stop the MBean is unregistered, so the same query finds nothing.
    assertTrue(server.queryNames(pattern, null).isEmpty());
  }

  @Test
  void namedSinksAreStartedAndStoppedAndAnUnknownOneFails() throws Exception {
    // EVENTS is static, so it is cleared before this test records into it.
    EVENTS.clear();
    MetricSystem system =
        new MetricSystem(Conf.of(ConfKeys.METRICS_SINKS, List.of(RecordingSink.class.getName())));
    system.start();
    system.stop();
    assertEquals(List.of("start", "stop"), EVENTS);

    Conf bad = Conf.of(ConfKeys.METRICS_SINKS, List.of("io.proton.NoSuchSink"));
    assertThrows(ClassNotFoundException.class, () -> new MetricSystem(bad).start());
  }
}
