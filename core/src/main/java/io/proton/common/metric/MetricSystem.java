/*
 * Manages the lifecycle of the configured metric sinks, all of which read the shared root
 * registry. start creates every sink from the configuration and starts them through Tasks, with
 * stop set as both the revert and the abort action. stop stops every sink, and in both methods
 * failures are thrown once the run finishes.
 */
package io.proton.common.metric;

import io.proton.common.conf.Conf;
import io.proton.common.metric.sink.Sink;
import io.proton.common.metric.sink.SinkGroup;
import io.proton.common.util.Tasks;
import io.proton.shaded.com.google.common.collect.Iterables;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;

public class MetricSystem {
  private final List<Sink> sinks = Lists.newArrayList();
  private final Conf conf;

  public MetricSystem(Conf conf) {
    this.conf = conf;
  }

  public synchronized void start() throws Exception {
    Iterables.addAll(sinks, SinkGroup.createSinks(conf, MetricHub.registry()));
    Tasks.foreach(sinks)
        .throwFailureWhenFinished()
        .revertWith(Sink::stop)
        .abortWith(Sink::stop)
        .run(Sink::start);
  }

  public synchronized void stop() {
    Tasks.foreach(sinks)
        .throwFailureWhenFinished()
        .run(Sink::stop);
  }
}
