/*
 * A reader and a writer must agree on the field order: reader parses exactly what writer and
 * writeError emit. The returned objects keep the underlying stream open, because the connection
 * may carry further transfers; the reader stops consuming bytes at the packet flagged last.
 */
package io.proton.core.data.io;

import io.proton.common.object.ChecksumType;
import io.proton.core.data.PacketHeader;
import io.proton.core.util.ProtobufUtils;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The wire form of a block transfer. The answer to a read request starts with a status byte: OK
 * followed by the checksum type's protobuf number and the chunk size, or ERROR followed by a
 * message. Then come the packets: a delimited PacketHeader, the checksums, the data.
 */
final class StreamPacketIO {
  private static final int OK = 0;
  private static final int ERROR = 1;

  private StreamPacketIO() {
  }

  static PacketReader reader(InputStream in) throws IOException {
    DataInputStream din = new DataInputStream(in);
    // Reading the status blocks until the server answers and throws EOFException if the stream
    // ends first.
    int status = din.readUnsignedByte();
    if (status == ERROR) {
      throw new IOException("Data server refused the read: " + din.readUTF());
    }
    if (status != OK) {
      throw new IOException("Unknown transfer status " + status);
    }
    // The type travels as its protobuf enum number; protobuf's forNumber returns null for a number
    // it does not know.
    ChecksumType type = ProtobufUtils.toChecksumType(DataServerProto.ChecksumType.forNumber(din.readInt()));
    int chunkSize = din.readInt();
    return new PacketReader() {
      // After the last packet, next returns null without reading, so bytes of a later exchange on
      // the same stream are left in place.
      private boolean done;

      @Override
      public ChecksumType checksumType() {
        return type;
      }

      @Override
      public int chunkSize() {
        return chunkSize;
      }

      @Override
      public Packet next() throws IOException {
        if (done) {
          return null;
        }
        PacketHeader header = PacketHeader.readFrom(din);
        // The checksums carry their own int length prefix, while the data length comes from the
        // header.
        byte[] checksums = new byte[din.readInt()];
        din.readFully(checksums);
        byte[] data = new byte[header.dataLen()];
        din.readFully(data);
        done = header.lastPacket();
        return new Packet(header, checksums, data);
      }

      // Nothing to release: the stream belongs to whoever passed it in.
      @Override
      public void close() {
      }
    };
  }

  static PacketWriter writer(OutputStream out, ChecksumType type, int chunkSize) throws IOException {
    DataOutputStream dout = new DataOutputStream(out);
    dout.writeByte(OK);
    dout.writeInt(ProtobufUtils.toChecksumTypePB(type).getNumber());
    dout.writeInt(chunkSize);
    return new PacketWriter() {
      @Override
      public void write(Packet packet) throws IOException {
        // Same order as the reader's next: header, checksum count and bytes, then data.
        packet.header().writeTo(dout);
        dout.writeInt(packet.checksums().length);
        dout.write(packet.checksums());
        dout.write(packet.data());
      }

      @Override
      public void close() throws IOException {
        dout.flush();
      }
    };
  }

  static void writeError(OutputStream out, String message) throws IOException {
    DataOutputStream dout = new DataOutputStream(out);
    dout.writeByte(ERROR);
    // String.valueOf turns a null message into "null"; writeUTF throws UTFDataFormatException if
    // the encoded message exceeds 65535 bytes.
    dout.writeUTF(String.valueOf(message));
    dout.flush();
  }
}
