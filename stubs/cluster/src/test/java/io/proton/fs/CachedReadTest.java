package io.proton.fs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.core.data.client.DataClient;
import io.proton.core.data.client.DataClientGroup;
import io.proton.core.data.io.BlockKey;
import io.proton.core.meta.server.DataServerState;
import io.proton.core.util.RetriesExhaustedException;
import io.proton.stubs.StubCluster;
import io.proton.stubs.dataserver.StubDataServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Reads through CoreFileSystem over HDFS with the stand-in master and data servers. */
class CachedReadTest {
  private static final int BLOCK = 4096;
  private static MiniDFSCluster hdfs;
  private static URI hdfsUri;
  private StubCluster cluster;

  @BeforeAll
  static void startHdfs() throws IOException {
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR,
        new File(System.getProperty("java.io.tmpdir"), "cached-read-" + System.nanoTime()).getPath());
    conf.set("dfs.namenode.rpc-bind-host", "127.0.0.1");
    conf.set("dfs.namenode.http-address", "127.0.0.1:0");
    conf.set("dfs.namenode.https-address", "127.0.0.1:0");
    hdfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    hdfsUri = hdfs.getFileSystem().getUri();
  }

  @AfterAll
  static void stopHdfs() {
    hdfs.shutdown(true);
  }

  @AfterEach
  void stopCluster() {
    if (cluster != null) {
      cluster.close();
    }
  }

  private void startCluster(int n) throws IOException {
    Conf backend = Conf.copyOf(hdfs.getConfiguration(0)).set(NsConfKeys.NS_CHUNK_SIZE, 512);
    cluster = StubCluster.start(backend, n);
  }

  private Configuration clientConf(int replication) {
    Configuration conf = new Configuration(hdfs.getConfiguration(0));
    conf.set("fs.hdfs.impl", CoreFileSystem.class.getName());
    conf.setBoolean("fs.hdfs.impl.disable.cache", true);
    conf.setInt(NsConfKeys.NS_BLOCK_SIZE.key(), BLOCK);
    conf.setInt(NsConfKeys.NS_BLOCK_REPLICATION.key(), replication);
    conf.setInt(ConfKeys.CLIENT_DATA_CONNECT_TIMEOUT_MS.key(), 2000);
    cluster.clientSettings().forEach(conf::set);
    return conf;
  }

  private static FileSystem fs(Configuration conf) throws IOException {
    return FileSystem.newInstance(hdfsUri, conf);
  }

  private static byte[] write(String name, int len) throws IOException {
    byte[] data = new byte[len];
    new Random(len).nextBytes(data);
    try (FSDataOutputStream out = hdfs.getFileSystem().create(new Path(name))) {
      out.write(data);
    }
    return data;
  }

  private static Path path(String name) {
    return new Path(hdfsUri + name);
  }

  private static byte[] read(FileSystem fs, String name, int len) throws IOException {
    byte[] buf = new byte[len];
    try (FSDataInputStream in = fs.open(path(name))) {
      in.readFully(buf);
      assertEquals(-1, in.read());
    }
    return buf;
  }

  private long sum(java.util.function.ToLongFunction<StubDataServer> f, int n) {
    return IntStream.rangeClosed(1, n).mapToLong(i -> f.applyAsLong(cluster.dataServer(i))).sum();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean(), "condition not met in time");
  }

  @Test
  void firstReadCachesTheMissesAndALaterReadIsServedByTheDataServers() throws Exception {
    startCluster(3);
    byte[] data = write("/read/f", 3 * BLOCK + 100);
    try (FileSystem fs = fs(clientConf(1))) {
      assertArrayEquals(data, read(fs, "/read/f", data.length));
      await(() -> sum(StubDataServer::cachedBytes, 3) == data.length);
      assertEquals(0, sum(StubDataServer::bytesServed, 3));

      assertArrayEquals(data, read(fs, "/read/f", data.length));
      assertEquals(data.length, sum(StubDataServer::bytesServed, 3));
    }
  }

  @Test
  void seeksAndPositionalReadsAcrossBlocksWithTheCachePartlyFilled() throws Exception {
    startCluster(3);
    byte[] data = write("/seek/f", 4 * BLOCK);
    try (FileSystem fs = fs(clientConf(1)); FSDataInputStream in = fs.open(path("/seek/f"))) {
      byte[] buf = new byte[BLOCK];
      in.readFully(BLOCK + 1000, buf);
      assertArrayEquals(Arrays.copyOfRange(data, BLOCK + 1000, 2 * BLOCK + 1000), buf);
      await(() -> sum(StubDataServer::cachedBytes, 3) == BLOCK);

      byte[] two = new byte[2 * BLOCK];
      in.seek(BLOCK / 2);
      in.readFully(two);
      assertArrayEquals(Arrays.copyOfRange(data, BLOCK / 2, BLOCK / 2 + 2 * BLOCK), two);
      assertEquals(BLOCK / 2 + 2 * BLOCK, in.getPos());
      in.seek(3 * BLOCK - 10);
      assertEquals(data[3 * BLOCK - 10] & 0xFF, in.read());
      byte[] small = new byte[20];
      in.readFully(2 * BLOCK - 10, small);
      assertArrayEquals(Arrays.copyOfRange(data, 2 * BLOCK - 10, 2 * BLOCK + 10), small);
      assertEquals(3 * BLOCK - 9, in.getPos());

      long served = sum(StubDataServer::bytesServed, 3);
      assertTrue(served > 0 && served < 2 * BLOCK + 20, "served " + served);
    }
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void aStoppedDataServerFallsBackToTheBackendOnlyWhenEnabled(boolean fallback) throws Exception {
    startCluster(1);
    byte[] data = write("/stop/f" + fallback, 2 * BLOCK);
    Configuration conf = clientConf(1);
    conf.setBoolean(ConfKeys.ENABLE_CLIENT_FALLBACK.key(), fallback);
    try (FileSystem fs = fs(conf)) {
      read(fs, "/stop/f" + fallback, data.length);
      await(() -> cluster.dataServer(1).cachedBytes() == data.length);
      // The client now knows the blocks are wholly cached, so it goes to the data server.
      read(fs, "/stop/f" + fallback, data.length);
      cluster.stopDataServer(1);
      if (fallback) {
        assertArrayEquals(data, read(fs, "/stop/f" + fallback, data.length));
      } else {
        assertThrows(IOException.class, () -> read(fs, "/stop/f" + fallback, data.length));
      }
    }
  }

  @Test
  void aPathOnTheDenyListIsNeverCached() throws Exception {
    startCluster(1);
    byte[] denied = write("/deny/f", 100);
    byte[] allowed = write("/allow/f", 2 * BLOCK);
    Configuration conf = clientConf(1);
    conf.set(ConfKeys.DATA_ENTRANCE_DENY_LIST.format("hdfs", hdfsUri.getAuthority()).key(), "/deny");
    try (FileSystem fs = fs(conf)) {
      assertArrayEquals(denied, read(fs, "/deny/f", denied.length));
      assertArrayEquals(denied, read(fs, "/deny/f", denied.length));
      assertArrayEquals(allowed, read(fs, "/allow/f", allowed.length));
      // The allowed file's ranges were asked for after any of the denied file's would have been,
      // and no part of the denied file adds up to a block.
      await(() -> cluster.dataServer(1).cachedBytes() >= allowed.length);
      assertEquals(allowed.length, cluster.dataServer(1).cachedBytes());
    }
  }

  @Test
  void aPathOnBothListsIsRefused() throws Exception {
    startCluster(1);
    write("/both/f", BLOCK);
    Configuration conf = clientConf(1);
    conf.set(ConfKeys.DATA_ENTRANCE_DENY_LIST.format("hdfs", hdfsUri.getAuthority()).key(), "/both");
    conf.set(ConfKeys.DATA_ENTRANCE_ALLOW_LIST.format("hdfs", hdfsUri.getAuthority()).key(), "/,/both");
    try (FileSystem fs = fs(conf)) {
      assertThrows(IllegalArgumentException.class, () -> fs.open(path("/both/f")));
    }
  }

  @Test
  void blocksGetReplicasAlongTheRingOfServersInStateOk() throws Exception {
    startCluster(4);
    cluster.master().setState(2, DataServerState.EXPIRED);
    write("/ring/f", 16 * BLOCK);
    List<String> names = IntStream.rangeClosed(1, 4)
        .mapToObj(i -> cluster.dataServer(i).endpoint().toString()).collect(Collectors.toList());
    Configuration conf = clientConf(2);
    conf.setBoolean(ConfKeys.BLOCK_LOCATION_ENABLED.format("hdfs").key(), true);
    try (FileSystem fs = fs(conf)) {
      BlockLocation[] locations = fs.getFileBlockLocations(fs.getFileStatus(path("/ring/f")), 0, 16 * BLOCK);
      assertEquals(16, locations.length);
      for (BlockLocation l : locations) {
        List<Integer> ids = Arrays.stream(l.getNames()).map(n -> names.indexOf(n) + 1).collect(Collectors.toList());
        assertFalse(ids.contains(2) || ids.contains(0), ids.toString());
        if (ids.size() == 2) {
          // The replica is the server after the slot's owner by id, wrapping from 4 to 1.
          assertEquals(ids.get(0) % 4 + 1, (int) ids.get(1), ids.toString());
        } else {
          // Owner 1 lost its expired successor; owner 2 was left out for itself.
          assertTrue(ids.equals(Collections.singletonList(1)) || ids.equals(Collections.singletonList(3)), ids.toString());
        }
      }
    }
  }

  @Test
  void dataClientCallsReachTheDataServer() throws Exception {
    startCluster(1);
    write("/client/f", BLOCK);
    Conf conf = Conf.copyOf(clientConf(1)).set(ConfKeys.CLIENT_RPC_MAX_RETRIES, 2);
    StubDataServer ds = cluster.dataServer(1);
    String src = hdfsUri + "/client/f";
    byte[] checksum = {7};
    BlockKey key = BlockKey.of(src, checksum, 0, BLOCK);
    try (DataClientGroup group = new DataClientGroup(conf)) {
      DataClient client = group.getClient(Endpoint.of(ds.endpoint().host(), ds.ipcPort()));
      client.asyncCacheBlock(src, checksum, 0, BLOCK, Range.of(100, 200));
      await(() -> ds.cachedBytes() == 200);
      assertEquals(Collections.singletonList(Range.of(100, 200)), client.cachedRanges(src, checksum, 0, BLOCK));

      assertTrue(ds.isPinned(key));
      client.unpinBlock(src, checksum, 0, BLOCK);
      assertFalse(ds.isPinned(key));
      client.evictBlock(src, checksum, 0, BLOCK);
      assertTrue(client.cachedRanges(src, checksum, 0, BLOCK).isEmpty());

      // Evict is retried up to the limit; the range query is made once.
      ds.close();
      assertThrows(RetriesExhaustedException.class, () -> client.evictBlock(src, checksum, 0, BLOCK));
      IOException once = assertThrows(IOException.class, () -> client.cachedRanges(src, checksum, 0, BLOCK));
      assertFalse(once instanceof RetriesExhaustedException);
    }
  }
}
