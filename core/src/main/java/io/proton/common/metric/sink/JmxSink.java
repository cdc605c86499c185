package io.proton.common.metric.sink;

import io.proton.common.conf.Conf;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;
import io.proton.shaded.com.codahale.metrics.jmx.JmxReporter;

/**
 * Shows every metric of the registry as an MBean of the platform MBean server, in the
 * {@value #DOMAIN} domain, e.g. io.proton.metrics:name=cache.HitCount, for JConsole or a JMX
 * exporter to read. The default sink of proton.metrics.sinks.
 */
public class JmxSink extends Sink {
  public static final String DOMAIN = "io.proton.metrics";

  private final JmxReporter reporter;

  public JmxSink(Conf conf, MetricRegistry registry) {
    super(conf, registry);
    // Building the reporter exports nothing. Metrics appear as MBeans only after start, and stop
    // removes them again.
    this.reporter = JmxReporter.forRegistry(registry).inDomain(DOMAIN).build();
  }

  @Override
  public void start() {
    reporter.start();
  }

  @Override
  public void stop() {
    reporter.stop();
  }
}
