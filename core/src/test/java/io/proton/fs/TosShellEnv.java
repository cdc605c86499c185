/*
 * Builds a Hadoop configuration that maps the tos scheme to CoreFileSystem over a directory-backed
 * object store, and runs FsShell commands against it with standard output captured. The
 * constructor clears the FileSystem cache, creates the bucket directory and resets the shared
 * counters and delay; close clears the cache again. The counters and partDelay are static, so they
 * are shared by every CountingTOS instance and by every test in the JVM. A test should therefore
 * create its environment before it starts reading them.
 */
package io.proton.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.proton.common.object.InputStreamProvider;
import io.proton.common.object.Part;
import io.proton.common.object.PutDataResult;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.PutRequest;
import io.proton.common.object.tos.TOS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.util.ToolRunner;

/**
 * FsShell on tos://bkt/ over the stand-in TOS store in a directory, with CoreFileSystem registered
 * and small multipart settings (parts of 1 KiB, threshold 2 KiB); CountingTOS counts the calls.
 */
public class TosShellEnv {
    public static final AtomicInteger PUTS = new AtomicInteger();
    public static final AtomicInteger PARTS = new AtomicInteger();
    public static final AtomicInteger BATCH_DELETES = new AtomicInteger();
    /**
     * Volatile because uploadPart may run on a thread other than the test that sets this value.
     */
    public static volatile long partDelay = 0;

    public final Path root;
    public final Configuration conf = new Configuration();

    public TosShellEnv(Path root) throws IOException {
        this.root = root;
        // FileSystem.get caches instances by scheme and bucket; each test starts without them.
        FileSystem.closeAll();
        // Creates the directory for bucket bkt under the store root that fs.tos.endpoint names
        // below.
        Files.createDirectories(root.resolve("store/bkt"));
        conf.set("fs.tos.impl", CoreFileSystem.class.getName());
        conf.set("proton.topology.lookup-addresses", "127.0.0.1:1");
        conf.set("fs.tos.bucket.tag.enable", "false");
        conf.set("proton.objectstorage.tos.impl", CountingTOS.class.getName());
        conf.set("fs.tos.endpoint", root.resolve("store").toString());
        conf.set("fs.tos.access-key-id", "ak");
        conf.set("fs.tos.secret-access-key", "sk");
        // Sizes are in bytes, so files of a few KiB from bytes(n) are enough to reach the
        // multipart settings.
        conf.set("fs.tos.multipart.size", "1024");
        conf.set("fs.tos.multipart.threshold", "2048");
        conf.set("fs.tos.multipart.staging-dir", root.resolve("staging").toString());
        conf.set("fs.tos.multipart.staging-buffer-size", "256");
        // The counters are static, so each new environment zeroes whatever earlier tests left in
        // them.
        PUTS.set(0);
        PARTS.set(0);
        BATCH_DELETES.set(0);
        partDelay = 0;
    }

    /**
     * The generator is seeded with n, so a given length always yields the same bytes, and a test
     * can rebuild the expected content by calling bytes again.
     */
    public static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * Writes the data to a file named name directly under root, replacing any existing file, and
     * returns that local path for use as an FsShell argument.
     */
    public String local(String name, byte[] data) throws IOException {
        return Files.write(root.resolve(name), data).toString();
    }

    /** Runs FsShell and returns its standard output; fails unless it exits with 0. */
    public String shell(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The assertion message names the command, so a failure shows which arguments were run.
        assertEquals(0, run(out, args), "FsShell " + String.join(" ", args));
        return out.toString();
    }

    /**
     * Returns the exit code without asserting on it. FsShell gets a copy of conf, so the command
     * cannot change this environment's settings. System.out is process-wide, so anything other
     * threads print during the call also lands in out. The finally block restores the old stream
     * even if the tool throws; standard error is not captured.
     */
    public int run(ByteArrayOutputStream out, String... args) throws Exception {
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            return ToolRunner.run(new Configuration(conf), new FsShell(), args);
        } finally {
            System.setOut(old);
        }
    }

    public void close() throws IOException {
        FileSystem.closeAll();
    }

    /** TOS counting puts, uploaded parts and batch deletes; parts report partDelay as QoS delay. */
    public static class CountingTOS extends TOS {
        @Override
        public byte[] put(PutRequest request) throws ObjectStorageException {
            // Counted before delegating, so a put that throws is still counted.
            PUTS.incrementAndGet();
            return super.put(request);
        }

        @Override
        public PutDataResult<Part> uploadPart(String key, String uploadId, int partNum,
                                              InputStreamProvider provider, long size) {
            PARTS.incrementAndGet();
            // The superclass's part result is kept, but its delay is replaced by partDelay. The
            // count is taken before the upload, so a failed upload is counted too.
            return new PutDataResult<>(super.uploadPart(key, uploadId, partNum, provider, size).result(), partDelay);
        }

        @Override
        public List<String> batchDelete(List<String> keys) throws ObjectStorageException {
            // Counted once per call, however many keys the batch holds.
            BATCH_DELETES.incrementAndGet();
            return super.batchDelete(keys);
        }
    }
}
