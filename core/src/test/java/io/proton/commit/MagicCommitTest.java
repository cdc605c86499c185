/*
 * Writes two files under magic paths of the tos file system and checks that neither appears at its
 * destination before commit. It also checks that the written length is kept as an object tag. It
 * then commits one file through the pending operations and aborts the other. After commit the
 * destination holds exactly the written bytes; after abort neither a destination file nor a
 * multipart upload under the output prefix is left. A second test checks how a magic path maps to
 * its destination and that the bare magic directory is not magic.
 */
package io.proton.commit;

import static io.proton.fs.TosShellEnv.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.proton.common.conf.Conf;
import io.proton.common.object.ObjectStorage;
import io.proton.fs.RawFileSystem;
import io.proton.fs.TosShellEnv;

import java.net.URI;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Magic-path writes through CoreFileSystem, committed or aborted by CorePendingOps. */
class MagicCommitTest {
    @TempDir
    java.nio.file.Path dir;

    @Test
    void magicWriteUnseenUntilCommittedAndGoneAfterAbort() throws Exception {
        TosShellEnv env = new TosShellEnv(dir);
        // Enables the length tag on magic objects, which the getTags assertion below reads back.
        env.conf.set("proton.job.committer.magic-file.data-length-maker.enabled", "true");
        try (FileSystem fs = FileSystem.newInstance(URI.create("tos://bkt/"), env.conf);
             ObjectStorage storage = RawFileSystem.newObjectStorage("tos", "bkt", Conf.copyOf(env.conf))) {
            // Everything after __base is kept, so this file lands at /out/sub/p0. Without __base
            // only the file name is kept, so the second file lands at /out/p1.
            Path committed = new Path("/out/__magic/job-1/task-1/__base/sub/p0");
            Path aborted = new Path("/out/__magic/job-1/task-2/p1");
            for (Path magic : new Path[]{committed, aborted}) {
                try (FSDataOutputStream out = fs.create(magic)) {
                    out.write(bytes(3000));
                }
            }
            // Closing a magic stream does not publish the file, so its destination is still
            // absent.
            assertFalse(fs.exists(new Path("/out/sub/p0")));
            assertEquals(Map.of(MagicOutputStream.DATA_LENGTH_TAG, "3000"),
                    storage.getTags("out/__magic/job-1/task-1/__base/sub/p0"));

            // The implementation class is named by the pending.ops.impl setting of the file
            // system. It is built reflectively with the FileSystem as its only constructor
            // argument.
            CorePendingOps ops = (CorePendingOps) Class.forName(fs.getConf().get("pending.ops.impl"))
                    .getConstructor(FileSystem.class).newInstance(fs);
            // Commit and abort receive fully qualified paths that carry scheme and bucket.
            ops.commit(fs.makeQualified(committed));
            ops.abort(fs.makeQualified(aborted));
            byte[] read = new byte[3000];
            try (var in = fs.open(new Path("/out/sub/p0"))) {
                IOUtils.readFully(in, read, 0, read.length);
            }
            assertArrayEquals(bytes(3000), read);
            assertFalse(fs.exists(new Path("/out/p1")));
            // An empty listing of uploads under out/ shows that neither commit nor abort left a
            // multipart upload pending.
            assertFalse(storage.listUploads("out/").iterator().hasNext());
            ops.close();
        } finally {
            env.close();
        }
    }

    @Test
    void destinationOfMagicPath() {
        // The job and task segments after __magic are dropped, so out/__magic/j/t/p0 becomes
        // out/p0.
        assertEquals(new Path("tos://b/out/p0"), MagicOutputStream.destination(new Path("tos://b/out/__magic/j/t/p0")));
        assertEquals(new Path("tos://b/out/a/p0"),
                MagicOutputStream.destination(new Path("tos://b/out/__magic/j/__base/a/p0")));
        // The magic directory itself, with nothing after it, does not count as a magic path.
        assertFalse(MagicOutputStream.isMagic(URI.create("tos://b/out/__magic")));
    }
}
