package io.proton.core.data.io;

import io.proton.common.object.ChecksumType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A source of the packets of one block range, in order; each packet's checksums cover its data in
 * chunks of {@link #chunkSize()} on the file's grid.
 */
public interface PacketReader extends Closeable {
  ChecksumType checksumType();

  /**
   * Both hold for the whole transfer, and each packet is checked with them at its own file offset.
   */
  int chunkSize();

  /**
   * @return the next packet, or null once the last packet has been returned.
   */
  Packet next() throws IOException;

  /**
   * Reads a transfer that a {@link PacketWriter#of} wrote to the stream; a refusal the server sent
   * instead surfaces here as an IOException with its message.
   */
  static PacketReader of(InputStream in) throws IOException {
    return StreamPacketIO.reader(in);
  }
}
