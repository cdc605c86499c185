/*
 * The single entry point that builds the Meta implementation, a MetaClient, from configuration and
 * a backend.
 */
package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.core.bfs.BackendFS;

public class MetaFactory {

    private MetaFactory() {}

    public static Meta create(Conf conf, BackendFS backendFS) {
        return new MetaClient(conf, backendFS);
    }
}
