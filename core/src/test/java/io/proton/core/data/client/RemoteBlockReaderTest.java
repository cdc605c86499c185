/*
 * Tests RemoteBlockReader against a loopback ServerSocket that plays the data server. It parses
 * length-delimited ReadBlockRequest messages and answers each one with CRC32C packets cut from a
 * seeded 3000-byte array. The accept thread counts connections, so a test can tell whether a Peer
 * went back to the pool and was reused, or was closed. The corrupt flag makes the server bump the
 * first data byte of each packet after the reader built it, so the client's checksum check must
 * fail.
 */
package io.proton.core.data.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.core.data.io.Packet;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.io.PacketWriter;
import io.proton.core.data.io.raw.RawPacketReader;
import io.proton.core.data.peer.Peer;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** RemoteBlockReader over a loopback server that answers with packets of a byte array. */
class RemoteBlockReaderTest {
  private static final int LEN = 3000;
  private final byte[] block = new byte[LEN];
  /**
   * Bumped once for each accepted socket; a pooled Peer that is reused does not bump it.
   */
  private final AtomicInteger connections = new AtomicInteger();
  /**
   * Volatile because the test thread sets it and the serve threads read it.
   */
  private volatile boolean corrupt;
  private ServerSocket server;
  private ConnPool<Endpoint, Peer> pool;

  @BeforeEach
  void setUp() throws IOException {
    // Seed 1 makes the block the same on every run.
    new Random(1).nextBytes(block);
    // Port 0 asks for any free port; the socket is bound to loopback with a backlog of 10.
    server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::accept);
    // A daemon thread, so the blocked accept loop cannot keep the JVM alive.
    t.setDaemon(true);
    t.start();
    // Peers are pooled per Endpoint, with up to 4 idle and a TTL of 60_000.
    pool = new ConnPool<>(new PeerFactory(Conf.of()), 4, 60_000);
  }

  @AfterEach
  void tearDown() throws IOException {
    // The pool is closed first so its peers close their sockets. Then server.close makes accept
    // throw, which ends the accept loop.
    pool.close();
    server.close();
  }

  private void accept() {
    try {
      while (true) {
        Socket s = server.accept();
        connections.incrementAndGet();
        // Each connection gets its own thread, so one pooled Peer can send several requests in a
        // row on the same socket.
        new Thread(() -> serve(s)).start();
      }
    } catch (IOException closed) {
      // the test is over
    }
  }

  /** Packets of 2 chunks of 512 bytes, as a data server sends them. */
  private void serve(Socket s) {
    try (Socket socket = s) {
      InputStream in = socket.getInputStream();
      DataServerProto.ReadBlockRequest r;
      // parseDelimitedFrom returns null at a clean end of stream, so the loop serves requests
      // until the client closes the socket.
      while ((r = DataServerProto.ReadBlockRequest.parseDelimitedFrom(in)) != null) {
        ChecksumType type = ChecksumType.CRC32C;
        // The start is rounded down to a 512-byte chunk boundary because checksums cover whole
        // chunks: offset 100 gives 0 and offset 600 gives 512. The stream then runs from there to
        // the end of the block.
        int start = r.getOffsetInBlock() / 512 * 512;
        // The reader is limited to the requested range and cuts 512-byte chunks, 2 per packet.
        PacketReader packets = new RawPacketReader(() -> new ByteArrayInputStream(block, start, LEN - start),
            Range.of(r.getOffsetInBlock(), r.getLength()), 512, 2, type);
        PacketWriter out = PacketWriter.of(socket.getOutputStream(), type, 512);
        for (Packet p = packets.next(); p != null; p = packets.next()) {
          if (corrupt) {
            p.data()[0]++;
          }
          out.write(p);
        }
        // The loop goes back to parsing after out.close, so the next request on a reused
        // connection is answered on the same socket.
        out.close();
      }
    } catch (IOException e) {
      // the client went away
    }
  }

  private RemoteBlockReader reader(int off, int len) throws IOException {
    // The request covers the whole LEN-byte block at block offset 0 with a one-byte checksum. Only
    // off and len vary between calls.
    RemoteBlockReader reader = new RemoteBlockReader(ReadBlockRequest.of("hdfs://ns/f", new byte[] {1}, 0, LEN, off, len),
        Endpoint.of(server.getInetAddress().getHostAddress(), server.getLocalPort()), Conf.of(), pool);
    // Every test needs the reader initialized before skip or read, so the helper does it.
    reader.initialize();
    return reader;
  }

  @Test
  void aTransferReadToItsLastPacketReturnsThePeerAndAnAbandonedOneClosesIt() throws IOException {
    byte[] buf = new byte[2500];
    try (RemoteBlockReader reader = reader(100, 2500)) {
      // Skipping 300 from offset 100 puts the read position at 400.
      assertEquals(300, reader.skip(300));
      int n = 0;
      // Reads until read returns 0 or -1. The 2500-byte span minus the 300 skipped leaves 2200
      // bytes, matching block[400..2600).
      for (int r; (r = reader.read(buf, n, buf.length - n)) > 0; ) {
        n += r;
      }
      assertEquals(2200, n);
      assertArrayEquals(Arrays.copyOfRange(block, 400, 2600), Arrays.copyOf(buf, n));
    }
    // This reader takes only 10 of the 3000 bytes before it is closed, abandoning the transfer.
    try (RemoteBlockReader reader = reader(0, LEN)) {
      assertEquals(10, reader.read(buf, 0, 10));
    }
    // Both readers used one connection: the first read to its last packet and returned its Peer to
    // the pool, and the second reused it.
    assertEquals(1, connections.get());
    // The abandoned reader's Peer was closed, not pooled, so this reader has to open a second
    // connection.
    reader(0, 10).close();
    assertEquals(2, connections.get());
  }

  @Test
  void aPacketThatDoesNotMatchItsChecksumsFailsTheRead() throws IOException {
    corrupt = true;
    try (RemoteBlockReader reader = reader(0, LEN)) {
      // The very first read already fails, because the first packet carries the bumped byte.
      IOException e = assertThrows(IOException.class, () -> reader.read(new byte[10], 0, 10));
      assertTrue(e.getMessage().contains("Checksum mismatch"), e.getMessage());
    }
  }
}
