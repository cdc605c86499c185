package io.proton.core.data.io;

import io.proton.common.object.ChecksumType;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A sink of the packets of one block range, in order.
 */
public interface PacketWriter extends Closeable {
  /**
   * The reader stops only at a packet marked lastPacket, so the final packet must carry that flag.
   */
  void write(Packet packet) throws IOException;

  /**
   * Starts a transfer on the stream: it tells the reader the checksum type and chunk size, then
   * carries each packet as its header, checksums and data. Closing flushes but leaves the stream
   * open, so a connection can carry the next transfer.
   */
  static PacketWriter of(OutputStream out, ChecksumType checksumType, int chunkSize) throws IOException {
    return StreamPacketIO.writer(out, checksumType, chunkSize);
  }

  /**
   * Answers a read request with a refusal instead of packets.
   */
  static void writeError(OutputStream out, String message) throws IOException {
    // Takes the place of the OK status, so it must come before any packet.
    StreamPacketIO.writeError(out, message);
  }
}
