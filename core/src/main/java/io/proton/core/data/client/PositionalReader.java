/*
 * Serves positional reads of a file into a ByteBuffer without keeping a cursor between calls. The
 * requested range is clamped to the file length and then walked over the file's blocks, and each
 * overlapping block is read through a chain reader built by the factory for just that block's part
 * of the range. Each block reader is initialized, drained into the buffer, and closed before the
 * next block is touched.
 */
package io.proton.core.data.client;

import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.shaded.com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class PositionalReader {
    private final BlockReaderFactory blockReaderFactory;
    private final FileStatus fileStatus;
    private final List<BlockInfo> blocks;

    public PositionalReader(BlockReaderFactory blockReaderFactory, FileStatus fileStatus, List<BlockInfo> blocks) {
        this.blockReaderFactory = blockReaderFactory;
        this.fileStatus = fileStatus;
        this.blocks = blocks;
    }

    public int pread(long position, ByteBuffer buf) throws IOException {
        // Any position outside [0, file length) returns -1 without reading.
        if (position >= 0 && position < fileStatus.length()) {
            int totalRead = 0;
            // Example: file length 250 in blocks of 100 at offsets 0, 100, 200; position 150 with
            // 80 bytes free gives remaining 80; block 1 reads offset 50 for 50 bytes, then block 2
            // reads offset 0 for 30, for a total of 80.
            int remaining = Math.min(buf.remaining(), Ints.saturatedCast(fileStatus.length() - position));
            Range readRange = Range.of(position, remaining);
            for (BlockInfo blk : blocks) {
                if (readRange.overlap(blk.offset(), blk.numBytes())) {
                    int readOffInBlock = (int) (position - blk.offset());
                    // remaining might be greater than the actual available length on the current block,
                    // so we do a min with the available length to prevent over read
                    int readLenInBlock = Math.min(remaining, blk.numBytes() - readOffInBlock);
                    readRangeInBlock(buf, readOffInBlock, readLenInBlock, blk);
                    totalRead += readLenInBlock;
                    position += readLenInBlock;
                    remaining -= readLenInBlock;
                }
            }
            return totalRead;
        } else {
            return -1;
        }
    }

    private int readRangeInBlock(ByteBuffer buf, int startOffInBlock, int readLenInBlock, BlockInfo blk) throws IOException {
        int totalRead = 0;
        // The reader is closed by try-with-resources even when a read throws.
        try (BlockReader reader = createBlockReader(startOffInBlock, readLenInBlock, blk)) {
            while (buf.remaining() > 0) {
                // buf must be backed by an accessible array, because ByteBuffer.array() throws
                // otherwise; bytes land at position plus arrayOffset, and position moves forward
                // after each read.
                int n = reader.read(buf.array(), buf.position() + buf.arrayOffset(), buf.remaining());
                // The reader is bounded to readLenInBlock, so it signals the end of its span by
                // returning zero or less.
                if (n <= 0) {
                    break;
                }
                totalRead += n;
                buf.position(buf.position() + n);
            }
            return totalRead;
        }
    }

    private BlockReader createBlockReader(int startOffInBlock, int readLenInBlock, BlockInfo blk) throws IOException {
        ReadBlockRequest request = ReadBlockRequest.of(blk.src(), blk.fileChecksum(),
                blk.offset(), blk.numBytes(), startOffInBlock, readLenInBlock);
        BlockReader reader = blockReaderFactory.newChainReader(request, blk);
        try {
            reader.initialize();
            return reader;
        } catch (Exception e) {
            // A reader that fails to initialize is still closed, and any error from that close is
            // suppressed so the original exception is the one that propagates.
            CommonUtils.runQuietly(reader::close);
            throw e;
        }
    }
}
