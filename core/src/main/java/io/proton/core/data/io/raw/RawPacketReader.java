package io.proton.core.data.io.raw;

import io.proton.common.object.ChecksumType;
import io.proton.common.util.Range;
import io.proton.core.data.PacketHeader;
import io.proton.core.data.io.Checksums;
import io.proton.core.data.io.Packet;
import io.proton.core.data.io.PacketReader;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Packets of a file range read from a stream that starts at the range's chunk-aligned offset. The
 * first packet ends on a chunk boundary and every later one holds chunksInPacket chunks, so packets
 * after the first line up with the chunks; the stream is opened on the first packet.
 */
public class RawPacketReader implements PacketReader {
  private final StreamOpener opener;
  private final Range rangeInFile;
  private final int chunkSize;
  private final int chunksInPacket;
  private final ChecksumType checksumType;

  private InputStream in;
  private long filePos;
  private long seqNo;
  private boolean done;

  public RawPacketReader(StreamOpener opener, Range rangeInFile, int chunkSize, int chunksInPacket,
                         ChecksumType checksumType) {
    // Both must be positive: chunkSize divides filePos, and together they size each packet.
    Preconditions.checkArgument(chunkSize > 0, "chunkSize should be positive");
    Preconditions.checkArgument(chunksInPacket > 0, "chunksInPacket should be positive");
    this.opener = opener;
    this.rangeInFile = rangeInFile;
    this.chunkSize = chunkSize;
    this.chunksInPacket = chunksInPacket;
    this.checksumType = checksumType;
    this.filePos = rangeInFile.off();
  }

  @Override
  public ChecksumType checksumType() {
    return checksumType;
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
    if (in == null) {
      in = opener.open();
      // The stream starts on the chunk boundary at or before the range.
      in.skipNBytes(rangeInFile.off() - rangeInFile.alignTo(chunkSize).off());
    }
    long remaining = rangeInFile.end() - filePos;
    // For example, chunkSize 512, chunksInPacket 4 and filePos 1000 give 2048 - 488 = 1560. The
    // first packet ends at 2560, a chunk boundary, and later packets hold 2048.
    long toChunkEnd = (long) chunkSize * chunksInPacket - filePos % chunkSize;
    int len = (int) Math.min(remaining, toChunkEnd);
    byte[] data = new byte[len];
    // readNBytes comes back short only at end of stream.
    int read = in.readNBytes(data, 0, len);
    if (read < len) {
      throw new EOFException(String.format("Backend stream ended at %s, before the range %s ends",
          filePos + read, rangeInFile));
    }
    // Computed at filePos before it advances, which is the offset the receiver verifies this
    // packet at.
    byte[] checksums = Checksums.compute(checksumType, chunkSize, filePos, data, 0, len);
    filePos += len;
    // An empty range yields one empty packet marked lastPacket, after the stream was opened.
    done = filePos >= rangeInFile.end();
    PacketHeader header = PacketHeader.builder().seqNo(seqNo++).dataLen(len).lastPacket(done).build();
    return new Packet(header, checksums, data);
  }

  @Override
  public void close() throws IOException {
    if (in != null) {
      in.close();
    }
  }

  /**
   * Opens the backend stream, which may fail with an IOException.
   */
  @FunctionalInterface
  public interface StreamOpener {
    InputStream open() throws IOException;
  }
}
