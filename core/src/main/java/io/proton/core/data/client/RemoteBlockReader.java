/*
 * initialize must run first: it borrows a peer and sends the request. After that, read and skip
 * share the cursor fields (packet, packetPos, readPos) and pull packets through fill, which checks
 * each one before use. close uses the same fields to decide whether the connection holds no unread
 * bytes and can be pooled.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.data.io.Checksums;
import io.proton.core.data.io.Packet;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.peer.Peer;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a block range from a data server over a peer of the pool: it sends the ReadBlockRequest
 * and reads the packets, checking each against its chunk checksums. The peer goes back to the pool
 * only when the transfer was read to its last packet; otherwise it is closed.
 */
public class RemoteBlockReader implements BlockReader {
  private static final Logger LOG = LoggerFactory.getLogger(RemoteBlockReader.class);

  private final ReadBlockRequest request;
  private final Endpoint endpoint;
  private final ConnPool<Endpoint, Peer> peerPool;
  private final int endOff;

  /**
   * Non-null only between a successful initialize and close; nulling it tells close there is
   * nothing to release.
   */
  private Peer peer;
  private PacketReader packets;
  /**
   * The packet being consumed, with packetPos as the index of its next unread byte.
   */
  private Packet packet;
  private int packetPos;
  /**
   * Set once the packet marked last has been taken from the stream; after that the stream is not
   * read again.
   */
  private boolean lastSeen;
  private int readPos; // relative to block
  private boolean closed;

  public RemoteBlockReader(ReadBlockRequest request, Endpoint endpoint, Conf conf,
                           ConnPool<Endpoint, Peer> peerPool) {
    this.request = request;
    this.endpoint = endpoint;
    this.peerPool = peerPool;
    this.readPos = request.offsetInBlock();
    this.endOff = request.offsetInBlock() + request.length();
  }

  @Override
  public void initialize() throws IOException {
    // May return a pooled connection that earlier transfers have used, or a new one from the
    // factory.
    peer = peerPool.acquire(endpoint);
    try {
      // Written length-delimited, and flushed so the request leaves before PacketReader.of blocks
      // on the server's status byte; a refusal surfaces there as an IOException.
      ReadBlockRequest.toReadBlockRequestPB(request).writeDelimitedTo(peer.out());
      peer.out().flush();
      packets = PacketReader.of(peer.in());
    } catch (IOException e) {
      // The stream's state is unknown after a failure, so the peer is closed instead of being
      // returned; nulling it keeps close from touching it.
      CommonUtils.runQuietly(peer::close);
      peer = null;
      throw new IOException(String.format("Failed to read %s from %s", request, endpoint), e);
    }
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    checkState();
    Bytes.checkOverflow(buf, off, len);
    if (readPos >= endOff) {
      return -1;
    }
    if (len == 0) {
      return 0;
    }
    fill();
    // Bounded by the caller's len, the bytes left in the packet and the bytes left in the span.
    // For example, len 8192, a 65536-byte packet at packetPos 61440 and 10000 bytes left in the
    // span give 4096.
    int n = Math.min(len, Math.min(packet.data().length - packetPos, endOff - readPos));
    System.arraycopy(packet.data(), packetPos, buf, off, n);
    packetPos += n;
    readPos += n;
    return n;
  }

  @Override
  public int skip(int n) throws IOException {
    checkState();
    // A negative n, or a reader already at the span's end, gives 0.
    int toSkip = Math.max(0, Math.min(n, endOff - readPos));
    int skipped = 0;
    // Skipped bytes are still received and checksum-verified, packet by packet.
    while (skipped < toSkip) {
      fill();
      int step = Math.min(toSkip - skipped, packet.data().length - packetPos);
      packetPos += step;
      readPos += step;
      skipped += step;
    }
    return skipped;
  }

  @Override
  public int pos() {
    return readPos;
  }

  public Endpoint endpoint() {
    return endpoint;
  }

  /**
   * Makes the current packet hold unread data, reading and checking the next one when needed.
   */
  private void fill() throws IOException {
    while (packet == null || packetPos >= packet.data().length) {
      Packet next = lastSeen ? null : packets.next();
      if (next == null) {
        // Raised when the stream ends, or the last packet has passed, before endOff is reached.
        throw new EOFException(String.format("Transfer from %s ended at %s before %s", endpoint, readPos, endOff));
      }
      // A new packet is taken only after the previous one is fully consumed, so its first byte
      // sits at readPos; for a block at file offset 4096 with readPos 10, it is checked at 4106.
      long fileOff = request.offsetInFile() + readPos;
      Checksums.verify(packets.checksumType(), packets.chunkSize(), fileOff, next.data(), next.checksums());
      lastSeen = next.header().lastPacket();
      packet = next;
      packetPos = 0;
    }
  }

  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    if (peer == null) {
      return;
    }
    // A zero-length transfer still sends its last packet, which is drained before reuse.
    if (!lastSeen && readPos >= endOff && packet == null) {
      try {
        Packet last = packets.next();
        lastSeen = last != null && last.header().lastPacket() && last.data().length == 0;
      } catch (IOException e) {
        LOG.debug("Failed to drain the transfer from {}", endpoint, e);
      }
    }
    // The peer is pooled only when no byte of this transfer is left unread on it; otherwise the
    // next borrower would parse leftover data as its own reply.
    if (lastSeen && readPos >= endOff && (packet == null || packetPos >= packet.data().length)) {
      peerPool.release(endpoint, peer);
    } else {
      CommonUtils.runQuietly(peer::close);
    }
    peer = null;
  }

  private void checkState() {
    // Checked before initialization so that a closed reader reports that it is closed; packets is
    // still null if initialize was never called or failed.
    Preconditions.checkState(!closed, "RemoteBlockReader is closed.");
    Preconditions.checkState(packets != null, "RemoteBlockReader is not initialized.");
  }
}
