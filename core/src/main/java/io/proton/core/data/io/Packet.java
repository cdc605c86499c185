package io.proton.core.data.io;

import io.proton.core.data.PacketHeader;
import io.proton.shaded.com.google.common.base.Preconditions;

/**
 * One packet of a block transfer: the header, the checksums of the chunks its data touches, and
 * the data.
 */
public class Packet {
  private final PacketHeader header;
  private final byte[] checksums;
  private final byte[] data;

  public Packet(PacketHeader header, byte[] checksums, byte[] data) {
    // Readers size the data from header.dataLen, so the two must agree; the checksums' length is
    // not checked here.
    Preconditions.checkArgument(header.dataLen() == data.length,
        "Data length %s must match the header's %s", data.length, header.dataLen());
    this.header = header;
    this.checksums = checksums;
    this.data = data;
  }

  public PacketHeader header() {
    return header;
  }

  public byte[] checksums() {
    return checksums;
  }

  public byte[] data() {
    return data;
  }
}
