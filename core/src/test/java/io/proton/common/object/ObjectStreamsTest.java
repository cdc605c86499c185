/*
 * Exercises reads and writes on RawFileSystem over a bucket set up by TosShellEnv. The read tests
 * cover seeks and positional reads, end of file, a checksum error when the object changes under an
 * open stream, and buffer refills that must not leak open files. The write test checks that the
 * dynamic throughput strategy resizes the permit count of the writer. Each test sets up a fresh
 * environment and opens the file system through open, which tearDown later closes.
 */
package io.proton.common.object;

import static io.proton.fs.TosShellEnv.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.object.exceptions.ChecksumMismatchException;
import io.proton.fs.RawFileSystem;
import io.proton.fs.TosShellEnv;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Reads through BufferedObjectInputStream and writes through ObjectWriter, on RawFileSystem. */
class ObjectStreamsTest {
    @TempDir
    Path dir;
    TosShellEnv env;
    /**
     * Stays null until open runs, which is why tearDown checks it.
     */
    RawFileSystem fs;

    @BeforeEach
    void setUp() throws Exception {
        // Settings are put into env.conf before open, because the file system reads them when it
        // is initialized.
        env = new TosShellEnv(dir);
    }

    @AfterEach
    void tearDown() throws Exception {
        if (fs != null) {
            fs.close();
        }
    }

    private RawFileSystem open() throws Exception {
        fs = new RawFileSystem();
        fs.initialize(URI.create("tos://bkt/"), env.conf);
        return fs;
    }

    private void write(String path, byte[] data) throws Exception {
        try (FSDataOutputStream out = fs.create(new org.apache.hadoop.fs.Path(path))) {
            out.write(data);
        }
    }

    @Test
    void seeksAndPositionalReads() throws Exception {
        // A 100-byte read-ahead buffer makes the reads below cross buffer boundaries within the
        // 1000-byte object.
        env.conf.set("fs.tos.read-ahead.buffer-size", "100");
        open();
        byte[] data = bytes(1000);
        write("/f", data);
        byte[] buf = new byte[100];
        try (FSDataInputStream in = fs.open(new org.apache.hadoop.fs.Path("/f"))) {
            in.seek(500);
            // Reading 50 bytes after seeking to 500 leaves the position at 550.
            IOUtils.readFully(in, buf, 0, 50);
            assertArrayEquals(Arrays.copyOfRange(data, 500, 550), Arrays.copyOf(buf, 50));
            assertEquals(550, in.getPos());
            // A positional read at 990 asking for 100 bytes returns only the 10 bytes left before
            // the end.
            assertEquals(10, in.read(990, buf, 0, 100));
            assertArrayEquals(Arrays.copyOfRange(data, 990, 1000), Arrays.copyOf(buf, 10));
            in.readFully(450, buf, 0, 100);
            assertArrayEquals(Arrays.copyOfRange(data, 450, 550), buf);
            // Positional reads do not move the stream position, which stays at 550.
            assertEquals(550, in.getPos());
            // A read positioned exactly at the object length returns -1.
            assertEquals(-1, in.read(1000, buf, 0, 1));

            // The object changed since it was opened: an uncached read must not mix contents.
            write("/f", bytes(999));
            // The replacement holds 999 different bytes, so this read must fail rather than return
            // content from the new object.
            assertThrows(ChecksumMismatchException.class, () -> in.readFully(0, buf, 0, 100));
        }
    }

    @Test
    void bufferRefillsCloseTheirStorageStreams() throws Exception {
        // At 100 bytes per buffer, reading the whole 3000-byte object takes 30 refills.
        env.conf.set("fs.tos.read-ahead.buffer-size", "100");
        open();
        write("/f", bytes(3000));
        byte[] buf = new byte[100];
        // Counted before the stream is opened, so any growth comes only from what this stream
        // keeps open.
        long before = openFiles();
        try (FSDataInputStream in = fs.open(new org.apache.hadoop.fs.Path("/f"))) {
            for (int i = 0; i < 30; i++) {
                IOUtils.readFully(in, buf, 0, 100);
            }
            // Each of the 30 refills opened the stored object; none may stay open.
            long grown = openFiles() - before;
            // A margin below 5 leaves room for descriptors opened elsewhere in the process, while
            // 30 leaked streams would fail the check.
            assertTrue(grown < 5, "open files grew by " + grown);
        }
    }

    /**
     * Counts the entries in /proc/self/fd, which are the open file descriptors of the process;
     * this directory exists only on Linux.
     */
    private static long openFiles() throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    @ParameterizedTest
    @CsvSource({"DelayTime, 2", "AvgThroughput, 4", "None, 3"})
    void dynamicWriteThroughputResizesPermits(String strategy, int permits) throws Exception {
        env.conf.set("fs.tos.dynamic-write-throughput.strategy", strategy);
        env.conf.set("fs.tos.dynamic-write-throughput.init-parallelism", "3");
        env.conf.set("fs.tos.multipart.thread-pool-size", "4");
        env.conf.set("fs.tos.dynamic-write-throughput.adjust-interval-ms", "300");
        env.conf.set("fs.tos.dynamic-write-throughput.qos-delay-threshold", "10");
        // Each uploaded part is held back by 100, well above the delay threshold of 10 set above.
        TosShellEnv.partDelay = 100;
        open();
        write("/big", bytes(6000));
        // 700 ms spans two 300 ms adjustment intervals, which gives the strategy time to resize
        // after the write.
        Thread.sleep(700);
        // The semaphore is private, so reflection is needed to read its maximum permits.
        Field field = ObjectWriter.class.getDeclaredField("semaphore");
        field.setAccessible(true);
        assertEquals(permits, ((ResizableSemaphore) field.get(fs.objectWriter())).getMaxPermits());
        // The shell environment counted 6 uploaded parts for the 6000-byte file.
        assertEquals(6, TosShellEnv.PARTS.get());
    }
}
