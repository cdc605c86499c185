package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One {@link DataClient} per data server IPC endpoint, all sending through a single RpcClient of
 * the data service, so its connections and event loops are shared.
 */
public class DataClientGroup implements Closeable {
  private final Conf conf;
  private final Map<Endpoint, DataClient> clients = new ConcurrentHashMap<>();
  private RpcClient rpcClient;
  private boolean closed;

  public DataClientGroup(Conf conf) {
    this.conf = conf;
  }

  public DataClient getClient(Endpoint endpoint) {
    // computeIfAbsent gives concurrent callers for one endpoint a single client. After close every
    // call fails, since the map is emptied and rpcClient() refuses.
    return clients.computeIfAbsent(endpoint, e -> new DefaultDataClient(conf,
        DataServerProto.DataService.newBlockingStub(rpcClient().createRpcChannel(e))));
  }

  /**
   * Created on first use, so a file system that never reaches a data server starts no event loop.
   */
  private synchronized RpcClient rpcClient() {
    Preconditions.checkState(!closed, "DataClientGroup is closed.");
    if (rpcClient == null) {
      rpcClient = new RpcClient(ServiceNames.DATA_SERVICE, conf,
          conf.get(ConfKeys.RPC_CLIENT_DATA_NETTY_EVENT_LOOP_NUM));
    }
    return rpcClient;
  }

  @Override
  public synchronized void close() {
    // closed is set under the same lock as rpcClient(), so no new RpcClient can be made once this
    // runs.
    closed = true;
    clients.values().forEach(c -> CommonUtils.runQuietly(c::close));
    clients.clear();
    if (rpcClient != null) {
      CommonUtils.runQuietly(rpcClient::close);
    }
  }
}
