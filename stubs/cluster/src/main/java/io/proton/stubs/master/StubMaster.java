/*
 * A stand-in for the master: serves MasterService.clusterInfo over the RPC server stand-in, from
 * DataServerInfo records of the data servers it was started with, all in state OK and sharing
 * the HashSlots ring in contiguous runs.
 */
package io.proton.stubs.master;

import io.proton.cache.CacheStat;
import io.proton.common.entity.HashSlots;
import io.proton.common.util.Endpoint;
import io.proton.core.meta.server.DataServerInfo;
import io.proton.core.meta.server.DataServerState;
import io.proton.core.meta.server.StorageID;
import io.proton.core.statistic.DataServerView;
import io.proton.core.util.ProtobufUtils;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.MasterProto;
import io.proton.stubs.rpc.RpcServer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Server i of n (ids 1..n, in the given order) owns slots [i*16384/n, (i+1)*16384/n). Each
 * endpoint is a data server's transfer endpoint, which becomes the BlockLocation of its blocks.
 * {@link #setState} lets a test mark a server EXPIRED.
 */
public class StubMaster implements Closeable {
  private final RpcServer server;
  private final List<DataServerInfo> dataServers = new ArrayList<>();
  private final String bindHost;

  public StubMaster(String bindHost, int port, List<Endpoint> dataServerEndpoints) {
    this.bindHost = bindHost;
    int n = dataServerEndpoints.size();
    for (int i = 0; i < n; i++) {
      Set<Integer> slots = new HashSet<>();
      for (int s = i * HashSlots.SLOT_NUM / n; s < (i + 1) * HashSlots.SLOT_NUM / n; s++) {
        slots.add(s);
      }
      dataServers.add(DataServerInfo.builder()
          .storageID(StorageID.of(i + 1, dataServerEndpoints.get(i)))
          .cacheStat(new CacheStat("ds-" + (i + 1), 0, 0))
          .dataServerState(DataServerState.OK)
          .lastTickTimeMills(System.currentTimeMillis())
          .slots(slots)
          .build());
    }
    this.server = new RpcServer(bindHost, port)
        .register(ServiceNames.MASTER_SERVICE,
            MasterProto.MasterService.newReflectiveService(new MasterProto.MasterService.Interface() {
              @Override
              public void clusterInfo(RpcController controller,
                                      MasterProto.ClusterInfoRequest request,
                                      RpcCallback<MasterProto.ClusterInfoResponse> done) {
                done.run(snapshot());
              }
            }));
  }

  /** Binds and returns the master's port. */
  public int start() throws IOException {
    return server.start();
  }

  /** The address for proton.topology.lookup-addresses, once started. */
  public Endpoint endpoint() {
    return Endpoint.of(bindHost, server.port());
  }

  /** Sets the state of the data server with the given id (1-based), e.g. EXPIRED. */
  public synchronized void setState(long id, DataServerState state) {
    DataServerInfo info = dataServers.get((int) id - 1);
    dataServers.set((int) id - 1, DataServerInfo.builder().copy(info).dataServerState(state).build());
  }

  private synchronized MasterProto.ClusterInfoResponse snapshot() {
    List<DataServerView> views = dataServers.stream()
        .map(d -> new DataServerView(d.id(), d.endpoint(), d.cacheStat(), d.state(),
            d.lastTickTimeMills(), d.slots()))
        .collect(Collectors.toList());
    return MasterProto.ClusterInfoResponse.newBuilder()
        .setClusterInfo(BaseProto.ClusterInfo.newBuilder()
            .addAllDataServerView(ProtobufUtils.toDataServerViewsPB(views)))
        .build();
  }

  @Override
  public void close() {
    server.close();
  }
}
