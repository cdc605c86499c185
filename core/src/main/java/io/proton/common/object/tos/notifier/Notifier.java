/*
 * Contract for a bucket notifier: given configuration, credentials and the bucket's location, it
 * starts work and returns a Future of its NotifierState.
 */
package io.proton.common.object.tos.notifier;

import io.proton.common.conf.Conf;
import io.proton.common.object.auth.AbstractCredentialsProvider;

import java.util.concurrent.Future;

public interface Notifier {

    Future<NotifierState> execute(Conf conf, AbstractCredentialsProvider provider,
                                  String bucket, String region, String endpoint);
}
