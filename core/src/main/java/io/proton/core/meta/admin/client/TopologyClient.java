package io.proton.core.meta.admin.client;

import io.proton.core.ClusterInfo;

import java.io.Closeable;
import java.io.IOException;

/**
 * An interface for querying an actual real-time view of the cluster topology.
 *
 * <p>It represent the data server collection in the cluster.
 */
public interface TopologyClient extends Closeable {

  /**
   * Get the current cluster info from the metadata server.
   */
  ClusterInfo clusterInfo() throws IOException;
}
