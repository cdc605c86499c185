/*
 * Picks the adjuster for a scheme from the strategy configured under that scheme's key.
 * "DelayTime" builds the delay-based adjuster and "AvgThroughput" builds the rate-based one, each
 * with its scheme-specific settings. Any other value, including an absent one, yields the no-op
 * adjuster. Matching is exact and case-sensitive.
 */
package io.proton.common.object.throughput;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.util.Objects;

public class ThroughputAdjusterFactory {
    private ThroughputAdjusterFactory() {
    }

    public static UploadThroughputAdjuster create(Conf conf, String scheme, int maxPermits) {
        String strategy = conf.get(ConfKeys.DYNAMIC_ADJUST_THROUGHPUT_STRATEGY.format(scheme));
        if (Objects.equals(strategy, "DelayTime")) {
            long delayThreshold = conf.get(ConfKeys.WRITE_QOS_DELAY_THRESHOLD.format(scheme));
            return new DelayTimeBasedAdjuster(maxPermits, delayThreshold);

        } else if (Objects.equals(strategy, "AvgThroughput")) {
            double increaseRatio = conf.get(ConfKeys.DYNAMIC_INCREASE_RATIO.format(scheme));
            double decreaseRatio = conf.get(ConfKeys.DYNAMIC_DECREASE_RATIO.format(scheme));
            return new AvgThroughputBaseAdjuster(maxPermits, increaseRatio, decreaseRatio);

        } else {
            return new NoopThroughputAdjuster();
        }
    }
}
