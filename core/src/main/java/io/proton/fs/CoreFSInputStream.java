/*
 * Reads a file stored as fixed-size blocks, as a Hadoop input stream. The constructor fetches the
 * file status and the whole block list from the meta client once. Sequential reads keep one open
 * block reader plus two offsets: currReadPos, where that reader stands, and nextReadPos, where the
 * next read must start, which seek moves without touching the reader. Each read reconciles the two
 * by skipping forward or opening a new reader, then stops at the current block's end. Positional
 * reads build their own reader per call.
 */
package io.proton.fs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Bytes;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.client.BlockReader;
import io.proton.core.data.client.BlockReaderFactory;
import io.proton.core.data.client.ConnPool;
import io.proton.core.data.client.DataCacher;
import io.proton.core.data.client.DefaultBlockReaderFactory;
import io.proton.core.data.client.PositionalReader;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.primitives.Ints;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.Path;

public class CoreFSInputStream extends FSInputStream {

  private final AtomicBoolean closed = new AtomicBoolean(false);
  /**
   * Largest forward gap, in bytes, that read closes by skipping in the open reader rather than
   * reopening.
   */
  private final long forwardSeekLimit;
  private final FileStatus fileStatus;
  private final int blockSize;
  private final List<BlockInfo> blocks;
  private final BlockReaderFactory blockReaderFactory;
  private BlockInfo currBlock;
  private BlockReader currReader;
  private long currReadPos;
  private long nextReadPos;

  public CoreFSInputStream(Meta metaClient, Conf conf, Path path,
                           ConnPool<Endpoint, Peer> peerPool, BackendFS bfs, DataCacher dataCacher) throws IOException {
    this.forwardSeekLimit = conf.get(ConfKeys.CLIENT_FORWARD_SEEK_LIMIT);
    this.fileStatus = metaClient.getFileStatus(path.toString());
    this.blockSize = fileStatus.blockSize();
    this.blocks = metaClient.getBlocks(fileStatus, 0, fileStatus.length());
    this.blockReaderFactory = new DefaultBlockReaderFactory(conf, peerPool, bfs, dataCacher);
  }

  @Override
  public long getPos() {
    return nextReadPos;
  }

  @Override
  public boolean seekToNewSource(long targetPos) throws IOException {
    checkNotClosed();
    // No-op now.
    return false;
  }

  @Override
  public synchronized void seek(long newPos) throws IOException {
    checkNotClosed();
    if (newPos < 0) {
      throw new EOFException("Cannot seek to a negative offset " + newPos);
    }
    // Seeking past the end clamps to the length, so the next read returns -1.
    if (newPos > fileStatus.length()) {
      newPos = fileStatus.length();
    }
    this.nextReadPos = newPos;
  }

  @Override
  public synchronized int read() throws IOException {
    checkNotClosed();
    byte[] b = new byte[1];
    int read = read(b, 0, 1);
    if (read < 0) {
      return -1;
    }
    // Masking keeps a byte of 0xFF as 255 instead of the end-of-stream value -1.
    return b[0] & 0xFF;
  }

  @Override
  public int read(long position, byte[] buffer, int offset, int length) throws IOException {
    checkNotClosed();
    if (position < 0) {
      throw new EOFException("position is negative");
    }
    Bytes.checkOverflow(buffer, offset, length);
    if (length == 0) {
      return 0;
    }
    ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length);
    // A fresh PositionalReader per call keeps positional reads apart from currReader and the
    // sequential offsets.
    PositionalReader reader = new PositionalReader(blockReaderFactory, fileStatus, blocks);
    return reader.pread(position, bb);
  }

  @Override
  public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
    checkNotClosed();
    Bytes.checkOverflow(buffer, offset, length);
    if (length == 0) {
      return 0;
    }
    if (nextReadPos >= fileStatus.length()) {
      return -1;
    }
    // Start of the block holding currReadPos: with blockSize 100 and currReadPos 250 this is 200,
    // so a target above 300 reopens, while a target of 260 with a limit of at least 10 is reached
    // by skipping 10 bytes.
    long blockStart = (currReadPos / blockSize) * blockSize;
    if (currReader == null || nextReadPos < currReadPos || nextReadPos - currReadPos > forwardSeekLimit
        || nextReadPos > blockStart + blockSize) {
      // The first read or outside the seek size limit in the same block or will across the block's boundary,
      // will occur an open operation.
      openBlockAtPos(nextReadPos);
    } else {
      // Here, we could skip in-place without the need to open a new block reader.
      int forward = (int) (nextReadPos - currReadPos);
      // skip may move less than asked; the reader is then reopened at the target.
      int skipped = currReader.skip(forward);
      if (skipped < forward) {
        // The case, skip around in the same block which can't satisfy so far, may need to reopen the next block.
        openBlockAtPos(nextReadPos);
      }
    }
    currReadPos = nextReadPos;
    // There is no more byte to be read in this block, then open the next block.
    if (currBlock.numBytes() - currReader.pos() == 0) {
      if (!openNextBlock()) {
        return -1;
      }
    }
    // Capped at the bytes left in the current block, so one call never crosses a block boundary
    // and may return fewer bytes than asked.
    int need = Math.min(length, (currBlock.numBytes() - currReader.pos()));
    int actual = currReader.read(buffer, offset, need);
    if (actual >= 0) {
      currReadPos += actual;
    }
    // Both offsets end equal, so a following read without a seek takes the skip path with nothing
    // to skip.
    nextReadPos = currReadPos;
    return actual;
  }

  private boolean openNextBlock() throws IOException {
    // Index of the first block starting at or after currReadPos: with blockSize 100, 200 gives 2
    // and 250 gives 3; past the last block it reports end of file.
    int nextBlockIndex = (int) (currReadPos % blockSize == 0 ? (currReadPos / blockSize) : (currReadPos / blockSize + 1));
    if (nextBlockIndex >= blocks.size()) {
      return false;
    }
    openBlockAtPos(((long) nextBlockIndex) * blockSize);
    return true;
  }

  private void openBlockAtPos(long pos) throws IOException {
    // Integer division picks the entry, so list index k must hold the block covering offsets from
    // k times blockSize.
    int blockNum = (int) (pos / blockSize);
    openBlock(blocks.get(blockNum), pos);
  }

  private void openBlock(BlockInfo block, long pos) throws IOException {
    Preconditions.checkArgument(pos >= 0 && pos <= fileStatus.length(),
        "Target pos should be in range [0, %s]", fileStatus.length());
    int posInBlock = (int) (pos % blockSize);
    this.currBlock = block;
    if (currReader != null) {
      currReader.close();
      currReader = null;
    }
    // Asks for the rest of the block, from posInBlock to its end.
    ReadBlockRequest request = ReadBlockRequest.of(
        block.src(),
        block.fileChecksum(),
        block.offset(),
        block.numBytes(),
        posInBlock,
        block.numBytes() - posInBlock);
    currReader = blockReaderFactory.newChainReader(request, block);
    currReader.initialize();
  }

  @Override
  public void close() throws IOException {
    // compareAndSet lets only the first close release the reader; later calls do nothing.
    if (closed.compareAndSet(false, true)) {
      if (currReader != null) {
        currReader.close();
      }
    }
  }

  @Override
  public synchronized int available() throws IOException {
    checkNotClosed();
    // saturatedCast caps a remainder above Integer.MAX_VALUE at that value.
    return Ints.saturatedCast(fileStatus.length() - nextReadPos);
  }

  private void checkNotClosed() throws IOException {
    if (closed.get()) {
      throw new IOException("Stream is closed!");
    }
  }
}
