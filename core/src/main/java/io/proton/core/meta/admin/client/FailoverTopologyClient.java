package io.proton.core.meta.admin.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.ClusterInfo;
import io.proton.core.ipc.client.RpcClient;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.collections4.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A failover implementation of {@link TopologyClient}.
 *
 * <p>Switches to a different seed master server when a failure happens. We always have a fixed list of address for masters.
 * So the retry mechanism is quite simple, but we should do some adjustments to improve the reliability.
 */
public class FailoverTopologyClient implements TopologyClient {
  private final static Logger LOG = LoggerFactory.getLogger(FailoverTopologyClient.class);

  private final RpcClient rpcClient;

  private final List<DefaultTopologyClient> clients = new ArrayList<>();

  public FailoverTopologyClient(Conf conf) {
    List<Endpoint> endpoints = conf.get(ConfKeys.TOPOLOGY_LOOKUP_ADDRESSES).stream()
        .map(Endpoint::of).collect(Collectors.toList());
    // Fails fast when no lookup addresses are configured, so clusterInfo() always has at least one
    // server to try.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(endpoints),"'%s' cannot be an empty list", ConfKeys.TOPOLOGY_LOOKUP_ADDRESSES.key());
    rpcClient = new RpcClient("master",
        conf, conf.get(ConfKeys.RPC_CLIENT_META_ADMIN_NETTY_EVENT_LOOP_NUM));
    endpoints.forEach(endpoint -> clients.add(new DefaultTopologyClient(conf, rpcClient, endpoint)));
  }

  @Override
  public ClusterInfo clusterInfo() throws IOException {
    // Shuffling spreads load across masters but reorders the shared list in place, so concurrent
    // calls can race on it.
    Collections.shuffle(clients);
    for (DefaultTopologyClient client : clients) {
      try {
        return client.clusterInfo();
      } catch (Exception e) {
        LOG.info("Failed to get cluster info from:{}", client.endpoint());
      }
    }
    throw new IOException("Failed to get cluster info from all servers");
  }

  @Override
  public void close() throws IOException {
    // The per-endpoint clients own no resources, so the shared RpcClient is closed last.
    clients.forEach(c -> CommonUtils.runQuietly(c::close));
    CommonUtils.runQuietly(rpcClient::close);
  }
}
