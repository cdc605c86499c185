package io.proton.core.meta.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.admin.client.FailoverTopologyClient;
import io.proton.stubs.master.StubMaster;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The client learns the data servers and their slots from a master at the lookup addresses; which
 * of them become locations is in CachedReadTest.
 */
class TopologyLookupTest {
  private static final int BLOCK = 1024;

  private static int deadPort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  void blocksAreLocatedOnTheServersTheMasterReports() throws IOException {
    List<Endpoint> servers = Arrays.asList(
        Endpoint.of("127.0.0.1", 1001), Endpoint.of("127.0.0.1", 1002), Endpoint.of("127.0.0.1", 1003));
    try (StubMaster master = new StubMaster("127.0.0.1", 0, servers)) {
      master.start();
      // A dead master among the lookup addresses is skipped.
      Conf conf = Conf.of()
          .set(ConfKeys.TOPOLOGY_LOOKUP_ADDRESSES.key(), "127.0.0.1:" + deadPort() + "," + master.endpoint())
          .set(NsConfKeys.NS_BLOCK_SIZE, BLOCK);
      FileStatus file = FileStatus.builder().src("hdfs://ns1/data/f").length(20L * BLOCK)
          .checksum(new byte[] {1}).blockSize(BLOCK).build();
      MetaClient meta = new MetaClient(conf, null);
      List<BlockInfo> blocks;
      try {
        blocks = meta.getBlocks(file, 0, file.length());
      } finally {
        meta.close();
      }
      assertEquals(20, blocks.size());
      for (BlockInfo b : blocks) {
        assertEquals(1, b.locations().length);
        assertTrue(servers.contains(b.locations()[0].endpoint()));
      }
      // The slots are spread over all three servers, so the blocks are too.
      assertEquals(3, blocks.stream().map(b -> b.locations()[0].id()).distinct().count());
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
