package io.proton.core.data;

import io.proton.core.util.ProtobufUtils;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Heads each packet of a block transfer: its sequence number, the number of data bytes that
 * follow, and whether it is the last packet of the transfer.
 */
public class PacketHeader {
  private final long seqNo;
  private final int dataLen;
  private final boolean lastPacket;

  private PacketHeader(long seqNo, int dataLen, boolean lastPacket) {
    // Only dataLen is checked. Any seqNo is accepted, and a header with zero data bytes is
    // allowed.
    Preconditions.checkArgument(dataLen >= 0, "dataLen should be >= 0");
    this.seqNo = seqNo;
    this.dataLen = dataLen;
    this.lastPacket = lastPacket;
  }

  public long seqNo() {
    return seqNo;
  }

  public int dataLen() {
    return dataLen;
  }

  public boolean lastPacket() {
    return lastPacket;
  }

  /**
   * Written as a length-delimited protobuf message, so a reader knows where the bytes begin.
   */
  public void writeTo(OutputStream out) throws IOException {
    ProtobufUtils.toPacketHeaderPB(this).writeDelimitedTo(out);
  }

  /**
   * A stream that ends before a header is a broken transfer, not the end of one.
   */
  public static PacketHeader readFrom(InputStream in) throws IOException {
    DataServerProto.PacketHeader pb = DataServerProto.PacketHeader.parseDelimitedFrom(in);
    // parseDelimitedFrom returns null when the stream is already at its end, so that case becomes
    // an EOFException here.
    if (pb == null) {
      throw new EOFException("Stream ended before a packet header");
    }
    return ProtobufUtils.toPacketHeader(pb);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("seqNo", seqNo)
        .add("dataLen", dataLen)
        .add("lastPacket", lastPacket)
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unset fields default to 0 and false, so builder().build() gives seqNo 0, no data and not last.
   * The dataLen check runs only in build.
   */
  public static class Builder {
    private long seqNo;
    private int dataLen;
    private boolean lastPacket;

    public Builder seqNo(long seqNo) {
      this.seqNo = seqNo;
      return this;
    }

    public Builder dataLen(int dataLen) {
      this.dataLen = dataLen;
      return this;
    }

    public Builder lastPacket(boolean lastPacket) {
      this.lastPacket = lastPacket;
      return this;
    }

    public PacketHeader build() {
      return new PacketHeader(seqNo, dataLen, lastPacket);
    }
  }
}
