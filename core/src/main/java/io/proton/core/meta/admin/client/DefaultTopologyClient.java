/*
 * Asks a single master endpoint for the cluster's data servers through a blocking protobuf stub
 * bound to a channel from the given RpcClient. The returned view list is turned into a
 * ClusterInfo, and any ServiceException from the call is rethrown as an IOException. The RpcClient
 * is not owned here, so close leaves it open.
 */
package io.proton.core.meta.admin.client;

import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.core.ClusterInfo;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ProtobufUtils;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.MasterProto;

import java.io.IOException;

/**
 * A default implementation of cluster admin client to query cluster information from master.
 */
public class DefaultTopologyClient implements TopologyClient {
  // TODO: Fail retry and location identification
  private final Endpoint server;

  private final MasterProto.MasterService.BlockingInterface stub;

  public DefaultTopologyClient(Conf conf, RpcClient client, Endpoint endpoint) {
    this.server = endpoint;
    // The stub sends each call through the RpcClient, which leases a connection to this endpoint
    // per request.
    this.stub = MasterProto.MasterService.newBlockingStub(client.createRpcChannel(endpoint));
  }

  public Endpoint endpoint() { return this.server; }

  @Override
  public ClusterInfo clusterInfo() throws IOException {
    MasterProto.ClusterInfoRequest request = MasterProto.ClusterInfoRequest.newBuilder().build();
    try {
      // Sends an empty request and blocks until a response arrives or the RpcClient's timeout
      // ends.
      MasterProto.ClusterInfoResponse clusterInfoResponse = this.stub.clusterInfo(ProtonRpcController.DEFAULT, request);
      return new ClusterInfo(ProtobufUtils.toDataServerViews(clusterInfoResponse.getClusterInfo().getDataServerViewList()));
    } catch (ServiceException e) {
      throw new IOException(e);
    }
  }

  /**
   * Nothing to release, because the shared RpcClient is closed by whoever created it.
   */
  @Override
  public void close() throws IOException {
  }

  @Override
  public String toString() {
    return String.format("%s@%s", getClass().getSimpleName(), server);
  }
}
