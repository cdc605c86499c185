package io.proton.fs;

import static io.proton.fs.TosShellEnv.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32C;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.apache.hadoop.util.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FsShell jobs on tos:// paths through CoreFileSystem, ObjectBackendFS and RawFileSystem. */
class ObjectFsShellTest {
    @TempDir
    Path dir;
    /**
     * Built in setUp and closed in tearDown, so no object store state carries over between tests.
     */
    TosShellEnv env;

    @BeforeEach
    void setUp() throws Exception {
        env = new TosShellEnv(dir);
    }

    @AfterEach
    void tearDown() throws Exception {
        env.close();
    }

    /**
     * Captures cat's output through env.run and requires exit code 0.
     */
    private byte[] cat(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, env.run(out, "-cat", path));
        return out.toByteArray();
    }

    @Test
    void putAndCatSmallAndMultipartFiles() throws Exception {
        byte[] small = bytes(100);
        byte[] big = bytes(5000);
        env.shell("-put", env.local("small", small), "tos://bkt/small");
        // CoreFileSystem commits what it writes, so even a small file is one part of an upload.
        assertEquals(1, TosShellEnv.PARTS.get());
        env.shell("-put", env.local("big", big), "tos://bkt/big");
        // The counter is cumulative, so the big file's parts are the rise over the small file's
        // one.
        assertEquals(1 + 5, TosShellEnv.PARTS.get());
        assertArrayEquals(small, cat("tos://bkt/small"));
        assertArrayEquals(big, cat("tos://bkt/big"));
        // Nothing is left in the staging directory once both uploads are done.
        try (var staged = Files.list(dir.resolve("staging"))) {
            assertEquals(0, staged.count());
        }
    }

    @Test
    void rawFileSystemPutsBelowThresholdInOneRequest() throws Exception {
        // Set before the first shell command, so tos paths resolve to RawFileSystem for this test.
        env.conf.set("fs.tos.impl", RawFileSystem.class.getName());
        env.shell("-put", env.local("small", bytes(2000)), "tos://bkt/small");
        // 2000 bytes go below the threshold as one PUT, with no parts.
        assertEquals(1, TosShellEnv.PUTS.get());
        assertEquals(0, TosShellEnv.PARTS.get());
        env.shell("-put", env.local("big", bytes(3000)), "tos://bkt/big");
        // 3000 bytes go as a multipart upload of 3 parts, and the PUT count stays at 1.
        assertEquals(1, TosShellEnv.PUTS.get());
        assertEquals(3, TosShellEnv.PARTS.get());
        assertArrayEquals(bytes(3000), cat("tos://bkt/big"));
    }

    @Test
    void mkdirAndList() throws Exception {
        env.shell("-mkdir", "-p", "tos://bkt/a/b");
        env.shell("-test", "-d", "tos://bkt/a/b");
        env.shell("-put", env.local("f", bytes(10)), "tos://bkt/a/b/f");
        String ls = env.shell("-ls", "tos://bkt/a");
        assertTrue(ls.contains("Found 1 items") && ls.contains("tos://bkt/a/b\n"), ls);
        String lsr = env.shell("-ls", "-R", "tos://bkt/");
        // The recursive listing has the intermediate directories, plus the file with its size 10
        // between spaces.
        assertTrue(lsr.contains("tos://bkt/a\n") && lsr.contains("tos://bkt/a/b\n")
                && lsr.contains(" 10 ") && lsr.contains("tos://bkt/a/b/f\n"), lsr);
    }

    @Test
    void moveFileAndDirectory() throws Exception {
        env.shell("-mkdir", "-p", "tos://bkt/d/sub");
        env.shell("-put", env.local("f", bytes(50)), "tos://bkt/d/f");
        env.shell("-put", env.local("g", bytes(3000)), "tos://bkt/d/sub/g");
        env.shell("-mv", "tos://bkt/d/f", "tos://bkt/d/f2");
        assertArrayEquals(bytes(50), cat("tos://bkt/d/f2"));
        // Moving the directory must carry along the nested 3000-byte object as well as f2.
        env.shell("-mv", "tos://bkt/d", "tos://bkt/e");
        // -test exits non-zero once the old directory is gone; its output is thrown away.
        assertNotEquals(0, env.run(new ByteArrayOutputStream(), "-test", "-e", "tos://bkt/d"));
        assertArrayEquals(bytes(50), cat("tos://bkt/e/f2"));
        assertArrayEquals(bytes(3000), cat("tos://bkt/e/sub/g"));
    }

    @Test
    void removeDirectoryOfManyObjectsInBatches() throws Exception {
        // A batch size of 7 forces several batch delete requests for one recursive removal.
        env.conf.set("fs.tos.delete.batch-size", "7");
        env.shell("-mkdir", "tos://bkt/many");
        String local = env.local("f", bytes(1));
        for (int i = 0; i < 20; i++) {
            // The same one-byte local file is uploaded under 20 names.
            env.shell("-put", local, "tos://bkt/many/f" + i);
        }
        env.shell("-rm", "-r", "-skipTrash", "tos://bkt/many");
        // 20 files and the directory's own key, 7 a request.
        assertEquals(3, TosShellEnv.BATCH_DELETES.get());
        assertNotEquals(0, env.run(new ByteArrayOutputStream(), "-test", "-e", "tos://bkt/many"));
    }

    @Test
    void checksumOfConfiguredType() throws Exception {
        env.conf.set("fs.tos.checksum-type", "CRC32C");
        env.shell("-put", env.local("f", bytes(3000)), "tos://bkt/f");
        CRC32C crc = new CRC32C();
        crc.update(bytes(3000));
        // The expected value is the CRC as a decimal string, hex-encoded from its UTF-8 bytes; a
        // CRC of 255 would be the string "255", printed as 323535.
        String hex = StringUtils.byteToHexString(Long.toString(crc.getValue()).getBytes(StandardCharsets.UTF_8));
        // One line: path, the algorithm name and the hex value, separated by tabs.
        assertEquals("tos://bkt/f\tCORE-CHECKSUM\t" + hex + "\n", env.shell("-checksum", "tos://bkt/f"));
    }

    @Test
    void stat() throws Exception {
        env.shell("-mkdir", "tos://bkt/s");
        env.shell("-put", env.local("f", bytes(123)), "tos://bkt/s/f");
        assertEquals("f 123 regular file\n", env.shell("-stat", "%n %b %F", "tos://bkt/s/f"));
        // For a directory %F prints "directory".
        assertEquals("s directory\n", env.shell("-stat", "%n %F", "tos://bkt/s"));
    }

    @Test
    void lastEntryGoneKeepsItsDirectory() throws Exception {
        env.shell("-mkdir", "tos://bkt/p");
        env.shell("-put", env.local("f", bytes(5)), "tos://bkt/p/f");
        env.shell("-rm", "-skipTrash", "tos://bkt/p/f");
        env.shell("-test", "-d", "tos://bkt/p");
        // The directory stays after its only file is removed; an empty listing prints no "Found"
        // header.
        assertFalse(env.shell("-ls", "tos://bkt/p").contains("Found"));
    }

    @Test
    void directoryBucketMovesAndRemovesTrees() throws Exception {
        // Writing directory=true into store/hns/bucket.properties sets up hns as the directory
        // bucket this test needs.
        Files.createDirectories(dir.resolve("store/hns"));
        Files.writeString(dir.resolve("store/hns/bucket.properties"), "directory=true");
        // A batch size of 2 splits the tree's deletion over several requests.
        env.conf.set("fs.tos.delete.batch-size", "2");
        env.shell("-mkdir", "-p", "tos://hns/a/b/c");
        env.shell("-put", env.local("f", bytes(3000)), "tos://hns/a/b/c/f");
        env.shell("-mv", "tos://hns/a/b", "tos://hns/b");
        assertArrayEquals(bytes(3000), cat("tos://hns/b/c/f"));
        // A directory bucket deletes a directory only once it is empty: the deepest keys go first.
        env.shell("-rm", "-r", "-skipTrash", "tos://hns/b");
        // Moving a/b away left its parent a in place.
        env.shell("-test", "-d", "tos://hns/a");
        assertNotEquals(0, env.run(new ByteArrayOutputStream(), "-test", "-e", "tos://hns/b"));
    }

    @Test
    void refusedRenameAndDelete() throws Exception {
        env.shell("-mkdir", "-p", "tos://bkt/x/y");
        env.shell("-put", env.local("f", bytes(5)), "tos://bkt/x/f");
        FileSystem fs = new org.apache.hadoop.fs.Path("tos://bkt/").getFileSystem(env.conf);
        // A directory never moves below itself, and a non-empty one is deleted only recursively.
        assertFalse(fs.rename(new org.apache.hadoop.fs.Path("/x"), new org.apache.hadoop.fs.Path("/x/y/z")));
        assertThrows(PathIsNotEmptyDirectoryException.class, () -> fs.delete(new org.apache.hadoop.fs.Path("/x"), false));
        // After both refusals x/f still exists.
        env.shell("-test", "-e", "tos://bkt/x/f");
    }
}
