/*
 * Checks that FileLock fails on a missing file, and that a second lock on a held file fails until
 * the first is closed. Once the first lock is closed, the file can be locked again.
 */
package io.proton.common.lock;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLockTest {

  @Test
  void heldLockRefusesASecondOneUntilClosedAndMissingFileFails(@TempDir Path dir)
      throws IOException {
    File file = dir.resolve("lock").toFile();
    assertThrows(IOException.class, () -> new FileLock(file));
    file.createNewFile();
    try (FileLock lock = new FileLock(file)) {
      assertThrows(IOException.class, () -> new FileLock(file));
    }
    new FileLock(file).close();
  }
}
