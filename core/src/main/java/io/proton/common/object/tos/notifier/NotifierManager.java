/*
 * Loads the Notifier classes named in configuration once per process and fans each execute call
 * out to all of them, returning their futures in load order.
 */
package io.proton.common.object.tos.notifier;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.object.auth.AbstractCredentialsProvider;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifierManager {

    private static final Logger LOG = LoggerFactory.getLogger(NotifierManager.class);
    /**
     * Shared by all callers. The copy-on-write list lets execute read it without locking, and
     * addAll publishes the whole loaded set in one step.
     */
    private static final List<Notifier> NOTIFIERS = Lists.newCopyOnWriteArrayList();

    private NotifierManager() { }

    public static List<Future<NotifierState>> execute(Conf conf, AbstractCredentialsProvider provider, String bucket,
                                                      String region, String endpoint) {
        // Double-checked, so only the first caller that finds the list empty loads it. If no
        // implementation loads, the list stays empty and a later call tries again with the conf it
        // passes.
        if (NOTIFIERS.isEmpty()) {
            synchronized (NotifierManager.class) {
                if (NOTIFIERS.isEmpty()) {
                    NOTIFIERS.addAll(loadNotifiers(conf));
                }
            }
        }
        return NOTIFIERS.stream().map(f -> f.execute(conf, provider, bucket, region, endpoint))
                .collect(Collectors.toList());
    }

    /**
     * Each name must be a class with a public no-argument constructor that implements Notifier. A
     * name that fails to load, construct or cast is logged and skipped.
     */
    private static List<Notifier> loadNotifiers(Conf conf) {
        List<Notifier> notifiers = new ArrayList<>();
        List<String> impls = conf.get(InternalConfKeys.BUCKET_NOTIFIERS_IMPL);
        for (String impl : impls) {
            try {
                Class<?> clazz = Class.forName(impl);
                notifiers.add((Notifier) clazz.newInstance());
            } catch (Exception e) {
                LOG.error("Cannot locate the Notifier implementation: {}", impl);
            }
        }
        return notifiers;
    }
}
