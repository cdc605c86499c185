/*
 * Starts a one-datanode MiniDFSCluster once for the class and points fs.hdfs.impl at
 * CoreFileSystem. FileSystem.get and every FsShell run therefore go through it for hdfs paths. The
 * tests share the static fs and conf but each works under its own top directory, so their order
 * does not matter. A namespace block size of 1024 makes DATA cross several block boundaries, which
 * the read, listing and block-location tests depend on.
 */
package io.proton.fs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.hadoop.DFSBackendFS;
import io.proton.core.bfs.object.ObjectBackendFS;
import io.proton.core.conf.ConfUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CoreFileSystem registered for hdfs over an HDFS MiniDFSCluster, with a master address where
 * nothing answers, so every read goes to the backend. Shell jobs run through Hadoop's FsShell.
 */
class CoreFileSystemHdfsTest {
  private static final int BLOCK = 1024;
  /**
   * 5 * 1024 - 120 = 5000 bytes: four full blocks and a last one of 904 bytes.
   */
  private static final byte[] DATA = new byte[5 * BLOCK - 120];

  /**
   * Static, so the one directory lasts for the whole class; it holds the cluster's base directory
   * and the local files the shell copies.
   */
  @TempDir
  static File tmp;
  private static MiniDFSCluster cluster;
  private static Configuration conf;
  private static FileSystem fs;

  @BeforeAll
  static void start() throws Exception {
    new Random(7).nextBytes(DATA);
    File base = new File(tmp, "hdfs");
    Configuration dfsConf = new Configuration();
    dfsConf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, base.getAbsolutePath());
    // Both the namenode RPC and its HTTP port (0, so any free one) bind to 127.0.0.1.
    dfsConf.set("dfs.namenode.rpc-bind-host", "127.0.0.1");
    dfsConf.set("dfs.namenode.http-address", "127.0.0.1:0");
    cluster = new MiniDFSCluster.Builder(dfsConf, base).numDataNodes(1).build();

    conf = new Configuration();
    // Paths with no scheme, such as /mk, resolve to the cluster.
    conf.set("fs.defaultFS", cluster.getURI().toString());
    conf.set("fs.hdfs.impl", CoreFileSystem.class.getName());
    // unusedPort frees its port before returning, so nothing listens at this address.
    conf.set(ConfKeys.TOPOLOGY_LOOKUP_ADDRESSES.key(), "127.0.0.1:" + unusedPort());
    // Set under the namespace block-size key so CoreFileSystem cuts files into 1024-byte blocks.
    conf.setInt(NsConfKeys.NS_BLOCK_SIZE.key(), BLOCK);
    fs = FileSystem.get(conf);
  }

  @AfterAll
  static void stop() throws IOException {
    // The null checks cover a start() that failed before these were assigned.
    if (fs != null) {
      fs.close();
    }
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  private static int unusedPort() throws IOException {
    // Binding to port 0 and closing again yields a port that was free at that moment.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  private static int shell(String... args) throws Exception {
    // Returns FsShell's exit code: 0 on success, non-zero on failure, and 1 when a -test condition
    // is false.
    return ToolRunner.run(new FsShell(conf), args);
  }

  /** Runs a shell command that must succeed and returns its output, a char per byte. */
  private static String shellOut(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // FsShell prints to System.out, so it is swapped for a buffer, with autoflush on.
    System.setOut(new PrintStream(buf, true));
    try {
      assertEquals(0, shell(args), String.join(" ", args));
    } finally {
      // Restored in finally so a failed assertion does not leave later output captured.
      System.setOut(old);
    }
    // ISO_8859_1 maps each byte to exactly one char, so binary cat output compares equal to new
    // String(DATA, ISO_8859_1).
    return buf.toString(ISO_8859_1);
  }

  private static void write(String path, byte[] data) throws IOException {
    try (FSDataOutputStream out = fs.create(new Path(path))) {
      out.write(data);
    }
  }

  private static byte[] range(int off, int len) {
    return Arrays.copyOfRange(DATA, off, off + len);
  }

  @Test
  void mkdirWithParents() throws Exception {
    assertEquals(0, shell("-mkdir", "-p", "/mk/a/b"));
    assertTrue(fs.getFileStatus(new Path("/mk/a/b")).isDirectory());
    // Without -p the missing parent /mk/x makes the command fail.
    assertNotEquals(0, shell("-mkdir", "/mk/x/y"));
  }

  @Test
  void putThenCatAndGetGiveTheSameBytes() throws Exception {
    File local = new File(tmp, "data.bin");
    Files.write(local.toPath(), DATA);
    File empty = new File(tmp, "empty.bin");
    Files.write(empty.toPath(), new byte[0]);
    assertEquals(0, shell("-mkdir", "-p", "/put"));
    // Two sources go into one directory; the empty file checks that a zero-length upload is
    // stored.
    assertEquals(0, shell("-put", local.getPath(), empty.getPath(), "/put/"));

    assertEquals(DATA.length, fs.getFileStatus(new Path("/put/data.bin")).getLen());
    assertEquals(new String(DATA, ISO_8859_1), shellOut("-cat", "/put/data.bin"));
    assertEquals("", shellOut("-cat", "/put/empty.bin"));

    File got = new File(tmp, "got");
    assertTrue(got.mkdir());
    assertEquals(0, shell("-get", "/put/data.bin", "/put/empty.bin", got.getPath()));
    assertArrayEquals(DATA, Files.readAllBytes(new File(got, "data.bin").toPath()));
    assertEquals(0, new File(got, "empty.bin").length());
  }

  @Test
  void listsDirectoriesFlatAndRecursive() throws Exception {
    write("/ls/d1/f1", range(0, 10));
    write("/ls/f2", range(0, 2 * BLOCK));

    String flat = shellOut("-ls", "/ls");
    assertTrue(flat.contains("Found 2 items") && flat.contains("/ls/d1") && flat.contains("/ls/f2"),
        flat);
    // A flat listing names the child directory but not the file inside it.
    assertFalse(flat.contains("/ls/d1/f1"), flat);
    assertTrue(shellOut("-ls", "-R", "/ls").contains("/ls/d1/f1"));

    Set<String> names = new HashSet<>();
    for (FileStatus s : fs.listStatus(new Path("/ls"))) {
      names.add(s.getPath().getName());
    }
    assertEquals(new HashSet<>(Arrays.asList("d1", "f2")), names);
    RemoteIterator<FileStatus> it = fs.listStatusIterator(new Path("/ls"));
    Set<String> iterNames = new HashSet<>();
    while (it.hasNext()) {
      iterNames.add(it.next().getPath().getName());
    }
    assertEquals(names, iterNames);
    RemoteIterator<LocatedFileStatus> located = fs.listLocatedStatus(new Path("/ls"));
    while (located.hasNext()) {
      LocatedFileStatus s = located.next();
      // f2 is exactly two blocks long, yet one location spans it all: with the default setting,
      // blocks are not split out (see blockLocationsFollowTheSetting).
      if (s.isFile()) {
        assertEquals(1, s.getBlockLocations().length);
        assertEquals(2 * BLOCK, s.getBlockLocations()[0].getLength());
      } else {
        // Directories carry no block locations, null rather than an empty array.
        assertNull(s.getBlockLocations());
      }
    }
    assertThrows(FileNotFoundException.class, () -> fs.listStatus(new Path("/ls/none")));
  }

  @Test
  void moveRenamesTheFile() throws Exception {
    write("/mv/a", range(0, 100));
    assertEquals(0, shell("-mv", "/mv/a", "/mv/b"));
    assertFalse(fs.exists(new Path("/mv/a")));
    assertEquals(100, fs.getFileStatus(new Path("/mv/b")).getLen());
  }

  @Test
  void removeFilesAndDirectories() throws Exception {
    write("/rm/f", range(0, 1));
    write("/rm/d/f", range(0, 1));
    assertEquals(0, shell("-rm", "/rm/f"));
    assertFalse(fs.exists(new Path("/rm/f")));
    // -rm without -r refuses the non-empty directory.
    assertNotEquals(0, shell("-rm", "/rm/d"));
    assertEquals(0, shell("-rm", "-r", "/rm/d"));
    assertFalse(fs.exists(new Path("/rm/d")));
    // Deleting a missing path returns false rather than throwing.
    assertFalse(fs.delete(new Path("/rm/none"), true));
  }

  @Test
  void statAndTest() throws Exception {
    write("/st/f", range(0, 10));
    // %n prints the name, %b the length in bytes and %F the file type.
    assertEquals("f 10 regular file\n", shellOut("-stat", "%n %b %F", "/st/f"));
    assertEquals(0, shell("-test", "-e", "/st/f"));
    assertEquals(1, shell("-test", "-e", "/st/none"));
    assertEquals(0, shell("-test", "-d", "/st"));
    assertEquals(1, shell("-test", "-d", "/st/f"));
  }

  @Test
  void checksumFollowsTheContent() throws Exception {
    write("/ck/a", range(0, 3000));
    write("/ck/b", range(0, 3000));
    // c has the same length but is shifted by one byte, so only its content differs.
    write("/ck/c", range(1, 3000));
    String out = shellOut("-checksum", "/ck/a");
    // The shell prints path, algorithm name and checksum separated by tabs.
    assertTrue(out.contains("\t" + CoreChecksum.ALGORITHM_NAME + "\t"), out);
    assertEquals(fs.getFileChecksum(new Path("/ck/a")), fs.getFileChecksum(new Path("/ck/b")));
    assertNotEquals(fs.getFileChecksum(new Path("/ck/a")), fs.getFileChecksum(new Path("/ck/c")));
    // A directory has no file checksum, so FileNotFoundException is thrown.
    assertThrows(FileNotFoundException.class, () -> fs.getFileChecksum(new Path("/ck")));
  }

  @Test
  void touchzMakesAnEmptyFile() throws Exception {
    assertEquals(0, shell("-mkdir", "-p", "/tz"));
    assertEquals(0, shell("-touchz", "/tz/e"));
    assertEquals(0, fs.getFileStatus(new Path("/tz/e")).getLen());
    write("/tz/full", range(0, 5));
    // -touchz fails on an existing file that is not empty.
    assertNotEquals(0, shell("-touchz", "/tz/full"));
  }

  @Test
  void createRefusesExistingFileAndMissingParentWhenNonRecursive() throws Exception {
    write("/cr/f", range(0, 5));
    assertThrows(FileAlreadyExistsException.class,
        () -> fs.create(new Path("/cr/f"), false).close());
    // Even with overwrite true, a create onto an existing directory throws.
    assertThrows(FileAlreadyExistsException.class, () -> fs.create(new Path("/cr"), true));
    assertThrows(FileNotFoundException.class,
        () -> fs.createNonRecursive(new Path("/cr/none/f"), true, 4096, (short) 1, BLOCK, null));
    // A recursive create makes the missing parents.
    write("/cr/new/dir/f", range(0, 5));
    assertEquals(5, fs.getFileStatus(new Path("/cr/new/dir/f")).getLen());
  }

  @Test
  void writeIsVisibleOnlyAfterCommitOnClose() throws Exception {
    Path p = new Path("/cm/f");
    FSDataOutputStream out = fs.create(p);
    out.write(range(0, 2 * BLOCK));
    // Nothing is visible at the path while the stream is open.
    assertFalse(fs.exists(p));
    out.close();
    assertEquals(2 * BLOCK, fs.getFileStatus(p).getLen());

    // The namenode's own configuration lacks the fs.hdfs.impl override, so this is a plain HDFS
    // client looking at the backend directly.
    try (FileSystem dfs = FileSystem.newInstance(cluster.getURI(), cluster.getConfiguration(0))) {
      Path tmpDir = new Path(dfs.getWorkingDirectory(), ".backend-fs-tmp");
      // listStatus would throw on a missing directory, so the staging directory exists and is
      // empty once the commit is done.
      assertEquals(0, dfs.listStatus(tmpDir).length);
    }
  }

  @Test
  void seeksAndPositionalReadsCrossBlocks() throws Exception {
    write("/rd/f", DATA);
    try (FSDataInputStream in = fs.open(new Path("/rd/f"))) {
      byte[] buf = new byte[100];
      // Seeks forward, then back to 10, then to 3022, whose 100 bytes cross the block boundary at
      // 3072.
      in.seek(1000);
      in.readFully(buf);
      assertArrayEquals(range(1000, 100), buf);
      assertEquals(1100, in.getPos());
      in.seek(10);
      in.readFully(buf);
      assertArrayEquals(range(10, 100), buf);
      in.seek(3 * BLOCK - 50);
      in.readFully(buf);
      assertArrayEquals(range(3 * BLOCK - 50, 100), buf);

      byte[] big = new byte[2200];
      // Positional readFully over 1020..3220 spans four blocks without moving the stream. The
      // position stays at 3022 + 100 = 3122, that is 3 * BLOCK + 50.
      in.readFully(BLOCK - 4, big);
      assertArrayEquals(range(BLOCK - 4, 2200), big);
      assertEquals(3 * BLOCK + 50, in.getPos());
      // Asks for 64 bytes 20 from the end and gets a short read of 20.
      assertEquals(20, in.read(DATA.length - 20, new byte[64], 0, 64));
      // A positional read at exactly the file length reports end of file.
      assertEquals(-1, in.read(DATA.length, new byte[1], 0, 1));

      // A seek past the end is allowed, and the next read returns -1.
      in.seek(DATA.length + 10);
      assertEquals(-1, in.read());
    }
  }

  @Test
  void blockLocationsFollowTheSetting() throws Exception {
    write("/bl/f", DATA);
    FileStatus status = fs.getFileStatus(new Path("/bl/f"));
    // By default a single location covers the whole 5000-byte file.
    BlockLocation[] whole = fs.getFileBlockLocations(status, 0, DATA.length);
    assertEquals(1, whole.length);
    assertEquals(DATA.length, whole[0].getLength());

    Configuration enabled = new Configuration(conf);
    // The key is formatted for scheme hdfs, and newInstance gives a new FileSystem that reads the
    // changed setting.
    enabled.setBoolean(ConfKeys.BLOCK_LOCATION_ENABLED.format("hdfs").key(), true);
    try (FileSystem blockFs = FileSystem.newInstance(enabled)) {
      BlockLocation[] blocks = blockFs.getFileBlockLocations(status, 0, DATA.length);
      // 5000 bytes in 1024-byte blocks give five locations at 0, 1024, 2048, 3072 and 4096; the
      // last is 5000 - 4096 = 904 long.
      assertEquals(5, blocks.length);
      for (int i = 0; i < blocks.length; i++) {
        assertEquals((long) i * BLOCK, blocks[i].getOffset());
        // No master answers, so no data server holds a block.
        assertEquals(0, blocks[i].getHosts().length);
      }
      assertEquals(DATA.length - 4 * BLOCK, blocks[4].getLength());
      // Range 1524..2124 touches block 1 (1024..2047) and block 2 (2048..3071), so two locations
      // starting at 1024.
      BlockLocation[] part = blockFs.getFileBlockLocations(status, BLOCK + 500, 600);
      assertEquals(2, part.length);
      assertEquals(BLOCK, part[0].getOffset());
      // A range starting at the file length overlaps no block.
      assertEquals(0, blockFs.getFileBlockLocations(status, DATA.length, 1).length);
    }
  }

  @Test
  void poolKeepsOneBackendPerAuthorityThatNeverLoopsBack() throws Exception {
    // clientConf turns the Hadoop Configuration into the Conf the pool is built from.
    try (BackendFSPool pool = new BackendFSPool(ConfUtils.clientConf(conf))) {
      BackendFS bfs = pool.getOrCreate(URI.create(cluster.getURI() + "/a"));
      // /b has no scheme or authority, so with fs.defaultFS set to the cluster it maps to the same
      // authority and the same backend instance.
      assertSame(bfs, pool.getOrCreate("/b"));
      assertTrue(bfs instanceof DFSBackendFS);
      // The backend's own conf maps hdfs back to DistributedFileSystem, so the backend does not
      // route into CoreFileSystem again.
      assertEquals(DistributedFileSystem.class.getName(),
          bfs.conf().unmodifiableMap().get("fs.hdfs.impl"));
      assertTrue(bfs.getFileStatus("/").isDir());
    }
    // The object storage stand-in keeps a bucket as a directory under its endpoint.
    assertTrue(new File(tmp, "bucket").mkdir());
    // Scheme abc is mapped to the tos object storage implementation, with its endpoint and
    // credentials under fs.abc and bucket tagging off.
    Conf objConf = ConfUtils.clientConf(conf)
        .set(ConfKeys.OBJECT_STORAGE_IMPL.format("abc"), "tos")
        .set("fs.abc.endpoint", tmp.getAbsolutePath())
        .set("fs.abc.access-key-id", "ak")
        .set("fs.abc.secret-access-key", "sk")
        .set("fs.tos.bucket.tag.enable", "false");
    try (BackendFSPool pool = new BackendFSPool(objConf)) {
      assertTrue(pool.getOrCreate("abc://bucket/a") instanceof ObjectBackendFS);
    }
  }
}
