/*
 * A stand-in for a data server: the DataService RPCs (asyncCacheBlock, evictBlock, unpinBlock,
 * cachedRanges) over an in-memory cache of block ranges, filled from the backend through
 * RawBlockIO, and reads of cached ranges served as packets over its transfer port.
 */
package io.proton.stubs.dataserver;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.Checksums;
import io.proton.core.data.io.Packet;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.io.PacketWriter;
import io.proton.core.data.io.raw.RawBlockIO;
import io.proton.core.data.io.raw.RawPacketReader;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;
import io.proton.stubs.rpc.RpcServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code new StubDataServer(conf, "127.0.0.2", 0, ipcPort).start()}. Clients reach the
 * cache RPCs on the host's {@code proton.dataserver.ipc.port}, so servers on one machine each take
 * their own loopback address (127.0.0.x) and share that port. A read of a range that is not wholly
 * cached is refused. Blocks are pinned when cached until unpinned; the stand-in never evicts on
 * its own.
 */
public class StubDataServer implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(StubDataServer.class);

  private final String host;
  private final BackendFSPool bfsPool;
  private final RawBlockIO blockIO;
  private final int chunksInPacket;
  private final Map<BlockKey, CachedBlock> cache = new ConcurrentHashMap<>();
  private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
  private final AtomicLong bytesServed = new AtomicLong();
  private final AtomicBoolean closed = new AtomicBoolean();
  private final ExecutorService cachePool;
  private final ExecutorService transferPool;
  private final RpcServer rpcServer;
  private final ServerSocket transferSocket;

  public StubDataServer(Conf conf, String host, int transferPort, int ipcPort) throws IOException {
    this.host = host;
    this.bfsPool = new BackendFSPool(conf);
    this.blockIO = new RawBlockIO(bfsPool, conf);
    this.chunksInPacket = conf.get(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET);
    this.cachePool = Executors.newFixedThreadPool(2, ThreadPools.newDaemonThreadFactory("stub-ds-cache"));
    this.transferPool = Executors.newCachedThreadPool(ThreadPools.newDaemonThreadFactory("stub-ds-transfer"));
    this.rpcServer = new RpcServer(host, ipcPort).register(ServiceNames.DATA_SERVICE,
        DataServerProto.DataService.newReflectiveService(new DataService()));
    this.transferSocket = new ServerSocket();
    this.transferSocket.bind(new InetSocketAddress(host, transferPort));
  }

  /**
   * Starts both servers; returns the transfer endpoint, which the master hands out as the
   * location of this server's blocks.
   */
  public Endpoint start() throws IOException {
    rpcServer.start();
    Thread acceptor = ThreadPools.newDaemonThreadFactory("stub-ds-accept").newThread(this::acceptLoop);
    acceptor.start();
    LOG.info("Stub data server on {} (ipc port {})", endpoint(), ipcPort());
    return endpoint();
  }

  public Endpoint endpoint() {
    return Endpoint.of(host, transferSocket.getLocalPort());
  }

  /** The bound port of the cache RPCs. */
  public int ipcPort() {
    return rpcServer.port();
  }

  /** Bytes sent to clients over the transfer port so far, each transfer counted as it starts. */
  public long bytesServed() {
    return bytesServed.get();
  }

  /** Cached bytes over all blocks. */
  public long cachedBytes() {
    return cache.values().stream().mapToLong(CachedBlock::cachedBytes).sum();
  }

  private List<Range> cachedRanges(BlockKey key) {
    CachedBlock block = cache.get(key);
    return block == null ? new ArrayList<>() : block.ranges();
  }

  public boolean isPinned(BlockKey key) {
    CachedBlock block = cache.get(key);
    return block != null && block.pinned;
  }

  private static BlockKey key(String src, byte[] checksum, long offsetInFile, int numBytes) {
    return BlockKey.of(src, checksum, offsetInFile, numBytes);
  }

  /**
   * Reads the range through RawBlockIO, checks each packet's checksums and copies the data in.
   */
  private void fill(BlockKey key, Range range) {
    try (PacketReader packets = blockIO.readAt(key, range.off(), range.len())) {
      long pos = range.off();
      Packet p;
      while ((p = packets.next()) != null) {
        Checksums.verify(packets.checksumType(), packets.chunkSize(), key.offsetInFile() + pos, p.data(), p.checksums());
        cache.computeIfAbsent(key, k -> new CachedBlock(k.numBytes())).put((int) pos, p.data());
        pos += p.data().length;
      }
      LOG.debug("Cached {} of block {} of {}", range, key.offsetInFile(), key.src());
    } catch (Exception e) {
      LOG.warn("Failed to cache {} of {}", range, key, e);
    }
  }

  private void acceptLoop() {
    while (!transferSocket.isClosed()) {
      try {
        Socket s = transferSocket.accept();
        sockets.add(s);
        transferPool.execute(() -> serve(s));
      } catch (IOException e) {
        if (!transferSocket.isClosed()) {
          LOG.warn("Accept failed on {}", endpoint(), e);
        }
      }
    }
  }

  /**
   * Answers the read requests of one connection in turn, until the client closes it.
   */
  private void serve(Socket s) {
    try (Socket socket = s) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      DataServerProto.ReadBlockRequest pb;
      while ((pb = DataServerProto.ReadBlockRequest.parseDelimitedFrom(in)) != null) {
        transfer(pb, out);
      }
    } catch (IOException e) {
      LOG.debug("Transfer connection closed", e);
    } finally {
      sockets.remove(s);
    }
  }

  private void transfer(DataServerProto.ReadBlockRequest pb, OutputStream out) throws IOException {
    ReadBlockRequest r;
    try {
      r = ReadBlockRequest.toReadBlockRequest(pb);
    } catch (IllegalArgumentException e) {
      PacketWriter.writeError(out, e.getMessage());
      return;
    }
    CachedBlock block = cache.get(key(r.src(), r.fileChecksum(), r.offsetInFile(), r.numBytes()));
    byte[] data = block == null ? null : block.copyIfCached(r.offsetInBlock(), r.length());
    if (data == null) {
      PacketWriter.writeError(out, String.format("Range [%s, %s) of %s is not cached", r.offsetInBlock(),
          r.offsetInBlock() + r.length(), r.src()));
      return;
    }
    Conf nsConf = bfsPool.getOrCreate(r.src()).conf();
    int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
    ChecksumType type = ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));
    Range rangeInFile = Range.of(r.offsetInFile() + r.offsetInBlock(), r.length());
    // RawPacketReader expects a stream from the chunk boundary before the range.
    int lead = (int) (rangeInFile.off() - rangeInFile.alignTo(chunkSize).off());
    // Counted before sending: the client may hold the last byte before this thread runs again.
    bytesServed.addAndGet(r.length());
    try (PacketReader packets = new RawPacketReader(
            () -> new SequenceInputStream(new ByteArrayInputStream(new byte[lead]), new ByteArrayInputStream(data)),
            rangeInFile, chunkSize, chunksInPacket, type);
         PacketWriter writer = PacketWriter.of(out, type, chunkSize)) {
      Packet p;
      while ((p = packets.next()) != null) {
        writer.write(p);
      }
    }
    LOG.debug("Served [{}, {}) of block {} of {}", r.offsetInBlock(), r.offsetInBlock() + r.length(),
        r.offsetInFile(), r.src());
  }

  @Override
  public void close() {
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    CommonUtils.runQuietly(transferSocket::close);
    sockets.forEach(s -> CommonUtils.runQuietly(s::close));
    CommonUtils.runQuietly(rpcServer::close);
    ThreadPools.shutdown(cachePool, 1, TimeUnit.SECONDS);
    ThreadPools.shutdown(transferPool, 1, TimeUnit.SECONDS);
    CommonUtils.runQuietly(bfsPool::close);
    LOG.info("Stopped stub data server {}", host);
  }

  private static BlockKey key(DataServerProto.CacheBlockRequest r) {
    return key(r.getSrc(), r.getFileChecksum().toByteArray(), r.getBlockOffsetInFile(), r.getBlockNumBytes());
  }

  private class DataService implements DataServerProto.DataService.Interface {
    @Override
    public void asyncCacheBlock(RpcController controller, DataServerProto.CacheBlockRequest request,
                                RpcCallback<DataServerProto.CacheBlockResponse> done) {
      BlockKey key = key(request);
      Range range = Range.of(request.getRange().getOff(), request.getRange().getLen());
      cachePool.execute(() -> fill(key, range));
      done.run(DataServerProto.CacheBlockResponse.getDefaultInstance());
    }

    @Override
    public void evictBlock(RpcController controller, DataServerProto.EvictBlockRequest r,
                           RpcCallback<DataServerProto.EvictBlockResponse> done) {
      cache.remove(key(r.getSrc(), r.getFileChecksum().toByteArray(), r.getBlockOffsetInFile(), r.getBlockNumBytes()));
      done.run(DataServerProto.EvictBlockResponse.getDefaultInstance());
    }

    @Override
    public void unpinBlock(RpcController controller, DataServerProto.UnpinBlockRequest r,
                           RpcCallback<DataServerProto.UnpinBlockResponse> done) {
      CachedBlock block = cache.get(
          key(r.getSrc(), r.getFileChecksum().toByteArray(), r.getBlockOffsetInFile(), r.getBlockNumBytes()));
      if (block != null) {
        block.pinned = false;
      }
      done.run(DataServerProto.UnpinBlockResponse.getDefaultInstance());
    }

    @Override
    public void cachedRanges(RpcController controller, DataServerProto.CachedRangesRequest r,
                             RpcCallback<DataServerProto.CachedRangesResponse> done) {
      DataServerProto.CachedRangesResponse.Builder response = DataServerProto.CachedRangesResponse.newBuilder();
      for (Range range : StubDataServer.this.cachedRanges(
          key(r.getSrc(), r.getFileChecksum().toByteArray(), r.getBlockOffsetInFile(), r.getBlockNumBytes()))) {
        response.addRanges(BaseProto.Range.newBuilder().setOff(range.off()).setLen(range.len()));
      }
      done.run(response.build());
    }
  }

  /**
   * The bytes of one block, with the offsets that hold cached data.
   */
  private static class CachedBlock {
    private final byte[] data;
    private final BitSet cached = new BitSet();
    private volatile boolean pinned = true;

    CachedBlock(int numBytes) {
      this.data = new byte[numBytes];
    }

    synchronized void put(int off, byte[] bytes) {
      System.arraycopy(bytes, 0, data, off, bytes.length);
      cached.set(off, off + bytes.length);
      pinned = true;
    }

    synchronized byte[] copyIfCached(int off, int len) {
      if (cached.nextClearBit(off) < off + len) {
        return null;
      }
      byte[] copy = new byte[len];
      System.arraycopy(data, off, copy, 0, len);
      return copy;
    }

    synchronized long cachedBytes() {
      return cached.cardinality();
    }

    synchronized List<Range> ranges() {
      List<Range> ranges = new ArrayList<>();
      for (int start = cached.nextSetBit(0); start >= 0; ) {
        int end = cached.nextClearBit(start);
        ranges.add(Range.of(start, end - start));
        start = cached.nextSetBit(end);
      }
      return ranges;
    }
  }
}
