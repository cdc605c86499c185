package io.proton.core.meta.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.admin.client.FailoverTopologyClient;
import io.proton.core.meta.server.DataServerState;
import io.proton.stubs.master.StubMaster;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client learns the data servers and their slots from the master at the lookup addresses. */
class TopologyLookupTest {
  private static final List<Endpoint> SERVERS =
      Arrays.asList(Endpoint.of("127.0.0.1", 1001), Endpoint.of("127.0.0.1", 1002), Endpoint.of("127.0.0.1", 1003));
  private static final int BLOCK = 1024;

  private StubMaster master;

  @BeforeEach
  void setUp() throws IOException {
    master = new StubMaster("127.0.0.1", 0, SERVERS);
    master.start();
  }

  @AfterEach
  void tearDown() {
    master.close();
  }

  private static int deadPort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private List<BlockInfo> blocks(int replication) throws IOException {
    Conf conf = Conf.of()
        .set(ConfKeys.TOPOLOGY_LOOKUP_ADDRESSES.key(), "127.0.0.1:" + deadPort() + "," + master.endpoint())
        .set(NsConfKeys.NS_BLOCK_SIZE, BLOCK)
        .set(NsConfKeys.NS_BLOCK_REPLICATION, replication);
    FileStatus file = FileStatus.builder().src("hdfs://ns1/data/f").length(20L * BLOCK)
        .checksum(new byte[] {1}).blockSize(BLOCK).build();
    MetaClient meta = new MetaClient(conf, null);
    try {
      return meta.getBlocks(file, 0, file.length());
    } finally {
      meta.close();
    }
  }

  private static Set<Endpoint> endpoints(BlockInfo block) {
    return Arrays.stream(block.locations()).map(BlockLocation::endpoint).collect(Collectors.toSet());
  }

  @Test
  void blocksAreLocatedOnTheServersTheMasterReports() throws IOException {
    List<BlockInfo> blocks = blocks(1);
    assertEquals(20, blocks.size());
    for (BlockInfo b : blocks) {
      assertEquals(1, b.locations().length);
      assertTrue(SERVERS.containsAll(endpoints(b)));
    }
    // The slots are spread over all three servers, so the blocks are too.
    assertEquals(3, blocks.stream().map(b -> b.locations()[0].id()).distinct().count());
  }

  @Test
  void onlyServersInStateOkBecomeLocations() throws IOException {
    master.setState(2, DataServerState.EXPIRED);
    for (BlockInfo b : blocks(3)) {
      assertEquals(2, b.locations().length);
      assertFalse(endpoints(b).contains(SERVERS.get(1)));
    }
  }

  @Test
  void noMasterReachableFailsTheLookup() throws IOException {
    Conf conf = Conf.of().set(ConfKeys.TOPOLOGY_LOOKUP_ADDRESSES.key(), "127.0.0.1:" + deadPort());
    try (FailoverTopologyClient client = new FailoverTopologyClient(conf)) {
      assertThrows(IOException.class, client::clusterInfo);
    }
  }
}
