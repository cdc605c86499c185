package io.proton.common.lock;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * An exclusive lock on an existing local file, shared by every process of the host: the
 * constructor waits until the lock is free and close releases it. Within one JVM callers must
 * serialise themselves; a second lock on a file this JVM already holds fails.
 */
public class FileLock implements Closeable {
  private final File file;
  private final FileChannel channel;
  private final java.nio.channels.FileLock lock;

  /**
   * @throws IOException if the file does not exist, cannot be opened for writing or cannot be
   *                     locked
   */
  public FileLock(File file) throws IOException {
    Preconditions.checkNotNull(file, "File cannot be null");
    this.file = file;
    // The file is not created here, so a missing file fails rather than locking a new one.
    this.channel = FileChannel.open(file.toPath(), StandardOpenOption.READ,
        StandardOpenOption.WRITE);
    try {
      // lock() blocks until no other process holds the file. It throws
      // OverlappingFileLockException when this JVM already holds, or is waiting for, a lock on the
      // file.
      this.lock = channel.lock();
    } catch (OverlappingFileLockException e) {
      // Closing the channel on every failure keeps a failed constructor from leaking the open file
      // handle.
      channel.close();
      throw new IOException("File is already locked by this JVM: " + file, e);
    } catch (IOException | RuntimeException e) {
      channel.close();
      throw e;
    }
  }

  public File file() {
    return file;
  }

  @Override
  public void close() throws IOException {
    try {
      // The validity check lets close run more than once; closing the channel would also drop the
      // lock.
      if (lock.isValid()) {
        lock.release();
      }
    } finally {
      channel.close();
    }
  }
}
