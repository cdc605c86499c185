/*
 * Serves sequential and positional reads of one stored object through a single in-memory window.
 * Every read path ends in read(position, ...), which clamps the request to the object's end. A
 * request larger than the window skips it; otherwise the window is refilled by fill before bytes
 * are copied out. fill picks the new window with calculateNewBufferRange and keeps the bytes it
 * already holds by using splitNewBufferRange, fetching only the rest with checksum verification.
 * nextPos is the only cursor, and positional reads leave it unchanged.
 */
package io.proton.common.object;

import io.proton.common.util.Bytes;
import io.proton.common.util.Range;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.primitives.Ints;
import io.proton.shaded.org.apache.commons.io.IOUtils;
import io.proton.shaded.org.apache.commons.lang3.tuple.Pair;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FSInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of PositionedReadable and Seekable, used to access to object storage
 * randomly.
 */
public class BufferedObjectInputStream extends FSInputStream {
  private static final Logger LOGGER = LoggerFactory.getLogger(BufferedObjectInputStream.class);

  /**
   * Checked on every positional read; once close sets it, reads throw IOException.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);
  private final ObjectStorage storage;
  private final String objectKey;
  private final long contentLength;

  private final byte[] checksum;
  private final int bufferSize;
  private final byte[] bufferData;

  /**
   * Cursor for the reads that take no position; it advances only by the bytes actually returned.
   */
  private long nextPos = 0L;
  /**
   * Object byte range currently held in bufferData starting at index 0; null until the first fill.
   */
  private Range bufferRange;

  public BufferedObjectInputStream(
      ObjectStorage storage,
      String objectKey,
      long contentLength,
      byte[] checksum,
      int bufferSize) {
    this.storage = storage;
    this.objectKey = objectKey;
    this.contentLength = contentLength;
    this.checksum = checksum;
    // Capped to the content length, e.g. a requested size of 8192 on a 100-byte object gives 100.
    this.bufferSize = Ints.saturatedCast(Math.min(bufferSize, contentLength));
    this.bufferData = new byte[bufferSize];
  }

  @Override
  public synchronized void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new EOFException("Cannot seek to a negative offset " + pos);
    }

    // For an empty object the seek is ignored and nextPos keeps its value; reads return -1
    // regardless.
    if (contentLength <= 0) {
      return;
    }

    this.nextPos = pos;
  }

  @Override
  public synchronized long getPos() throws IOException {
    return nextPos;
  }

  @Override
  public boolean seekToNewSource(long targetPos) throws IOException {
    return false;
  }

  @Override
  public synchronized int read() throws IOException {
    byte[] buf = new byte[1];
    int n = read(buf, 0, buf.length);
    if (n < 0) {
      return -1;
    } else {
      // Masking keeps a 0xFF byte from being returned as -1, which would signal end of stream.
      return buf[0] & 0xff; // zero-extend
    }
  }

  @Override
  public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
    int n = read(this.nextPos, buffer, offset, length);
    if (n < 0) {
      return -1;
    } else {
      this.nextPos += n;
      return n;
    }
  }

  @Override
  public synchronized int read(long position, byte[] buffer, int offset, int length)
      throws IOException {
    checkNotClosed();
    Bytes.checkOverflow(buffer, offset, length);

    if (position < 0) {
      throw new EOFException("position is negative");
    }

    // A position at or past the end signals end of stream rather than throwing.
    if (this.contentLength == 0 || position >= this.contentLength) {
      return -1;
    }

    // limit the max read length: LIMIT = MIN(length, contentLength - position)
    int remaining = Ints.saturatedCast(contentLength - position);
    // E.g. contentLength 1000, position 990, length 50: remaining 10, so limit 10.
    int limit = Math.min(remaining, length);
    // A zero-length request returns 0 without touching storage or the window.
    if (limit == 0) {
      return 0;
    }
    Range reqRange = Range.of(position, limit);

    // A hit needs the window to cover the whole request; a partial overlap still goes to storage.
    if (bufferRange == null || !bufferRange.include(reqRange)) {
      // A request larger than the window is served straight from storage and leaves the window as
      // it was.
      if (this.bufferSize < limit) {
        // if buffer size < required read length, do the read directly.
        return directRead(position, buffer, offset, limit);
      }

      fill(position);
    }

    return cacheRead(position, buffer, offset, limit);
  }

  /**
   * Try to fit the content whose range starting the position into the buffer.
   *
   * <p>Algorithm Overview:
   *
   * <p>&nbsp;1. If the whole content fits into the buffer, read the range
   * <code>[0, content.length)</code>.
   *
   * <p>&nbsp;2. If the content remaining from the position fits into the buffer, read the whole
   * buffer size for the range <code>[content.length - buffer.size, content.length)</code>.
   *
   * <p>&nbsp;3. Otherwise, read range: <code>[position, position + buffer.size)</code>.
   *
   * <p>The part of the new range that overlaps the current buffer is kept, only the rest is fetched.
   *
   * @param position from position to read.
   */
  private void fill(long position) throws IOException {
    // E.g. old window [100,200) and new [150,250): the remaining part is [150,200) and the fetched
    // part is [200,250).
    Range newBufferRange = calculateNewBufferRange(position, contentLength, bufferSize);
    Pair<Range, Range> rangePair = splitNewBufferRange(bufferRange, newBufferRange);
    Range remainRange = rangePair.getLeft();
    Range fetchRange = rangePair.getRight();

    Preconditions.checkState(fetchRange != null);
    LOGGER.debug("Trying to fetch range {}-{} of key {}.", fetchRange.off(), fetchRange.end(), objectKey);
    if (remainRange == null) {
      fetchInto(fetchRange, 0);
    } else if (fetchRange.off() < remainRange.off()) {
      int remainLength = Ints.saturatedCast(remainRange.len());
      int splitOff = Ints.saturatedCast(fetchRange.len());

      // The new window starts before the kept bytes, so those bytes shift right by the fetched
      // length and the fetch fills the front.
      System.arraycopy(this.bufferData, 0, this.bufferData, splitOff, remainLength);
      fetchInto(fetchRange, 0);
    } else {
      int remainLength = Ints.saturatedCast(remainRange.len());
      int offset = Ints.saturatedCast(remainRange.off() - bufferRange.off());

      // Kept bytes move to the front, e.g. 50 bytes from index 50 to 0, and the fetched part is
      // written after them.
      System.arraycopy(this.bufferData, offset, this.bufferData, 0, remainLength);
      fetchInto(fetchRange, remainLength);
    }

    // Updated only after the fetch succeeds, so a failed fetch leaves the old range recorded.
    this.bufferRange = newBufferRange;
  }

  static Range calculateNewBufferRange(long position, long contentLength, int bufferSize) {
    Preconditions.checkArgument(
        position <= contentLength, "position should smaller than content length");
    int length = 0;
    long offset = 0;

    // E.g. content 1000 and buffer 100: position 950 leaves 50, giving [900,1000); position 300
    // gives [300,400).
    if (contentLength <= bufferSize) {
      length = Ints.saturatedCast(contentLength);
    } else {
      long remaining = contentLength - position;
      if (remaining <= bufferSize) {
        // just read the buffer size range in the end of file
        offset = contentLength - bufferSize;
        length = bufferSize;
      } else {
        offset = position;
        length = bufferSize;
      }
    }

    return Range.of(offset, length);
  }

  static Pair<Range, Range> splitNewBufferRange(Range oldBufferRange, Range newBufferRange) {
    if (oldBufferRange == null || newBufferRange == null) {
      // With no old window, all of the new one is fetched and nothing is kept.
      return Pair.of(oldBufferRange, newBufferRange);
    }

    Range remainRange = null;
    Range fetchRange;

    if (oldBufferRange.overlap(newBufferRange)) {
      long overlapOff = Math.max(newBufferRange.off(), oldBufferRange.off());
      long overlapEnd = Math.min(newBufferRange.end(), oldBufferRange.end());
      remainRange = Range.of(overlapOff, overlapEnd - overlapOff);
      // The new window starts inside the old one, so only its tail beyond the old end is fetched;
      // otherwise only the head before the old start is fetched.
      if (remainRange.off() == newBufferRange.off()) {
        fetchRange =
            Range.of(oldBufferRange.end(), newBufferRange.end() - oldBufferRange.end());
      } else {
        fetchRange =
            Range.of(newBufferRange.off(), oldBufferRange.off() - newBufferRange.off());
      }
    } else {
      fetchRange = newBufferRange;
    }

    return Pair.of(remainRange, fetchRange);
  }

  /** Reads all of fetchRange from storage into bufferData at bufferOff, closing the stream. */
  private void fetchInto(Range fetchRange, int bufferOff) throws IOException {
    try (InputStream in =
        storage.get(objectKey, fetchRange.off(), fetchRange.len()).verifiedStream(checksum)) {
      // readFully keeps reading until the whole range is copied and throws on a short stream.
      IOUtils.readFully(in, this.bufferData, bufferOff, Ints.saturatedCast(fetchRange.len()));
    }
  }

  private int directRead(long position, byte[] buffer, int offset, int limit) throws IOException {
    try (InputStream in = storage.get(objectKey, position, limit).verifiedStream(checksum)) {
      // A single read call whose count is returned as is, so the caller sees however many bytes it
      // produced.
      return in.read(buffer, offset, limit);
    }
  }

  private int cacheRead(long position, byte[] buffer, int offset, int length) {
    System.arraycopy(
        bufferData, (int) (position - bufferRange.off()), buffer, offset, length);

    return length;
  }

  private void checkNotClosed() throws IOException {
    if (closed.get()) {
      throw new IOException("Stream is closed!");
    }
  }

  @Override
  public synchronized void close() throws IOException {
    // Only the flag is set, because each fetch opens and closes its own stream.
    closed.set(true);
  }
}
