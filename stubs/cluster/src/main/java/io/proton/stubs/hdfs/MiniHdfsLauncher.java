/*
 * A stand-in for an HDFS cluster: starts Hadoop's own MiniDFSCluster (from hadoop-client-minicluster)
 * on loopback, prints its file system URI on standard output and keeps running until killed.
 */
package io.proton.stubs.hdfs;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Usage: {@code MiniHdfsLauncher [--dir DIR] [--port NAMENODE_PORT] [--datanodes N]}. Without
 * --dir the cluster lives in a temporary directory removed on exit; port 0 (the default) picks a
 * free port.
 */
public class MiniHdfsLauncher {

  private MiniHdfsLauncher() {
  }

  public static void main(String[] args) throws Exception {
    String dir = null;
    int port = 0;
    int dataNodes = 1;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--dir":
          dir = args[++i];
          break;
        case "--port":
          port = Integer.parseInt(args[++i]);
          break;
        case "--datanodes":
          dataNodes = Integer.parseInt(args[++i]);
          break;
        default:
          System.err.println("Usage: MiniHdfsLauncher [--dir DIR] [--port NAMENODE_PORT] [--datanodes N]");
          System.exit(2);
      }
    }
    boolean tempDir = dir == null;
    File baseDir = tempDir ? Files.createTempDirectory("mini-hdfs").toFile() : new File(dir);

    MiniDFSCluster cluster = start(baseDir, port, dataNodes);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        cluster.shutdown();
      } finally {
        if (tempDir) {
          FileUtil.fullyDelete(baseDir);
        }
      }
    }));
    System.out.println(cluster.getURI());
    System.out.flush();
    Thread.currentThread().join();
  }

  /**
   * Every server of the cluster binds to 127.0.0.1; the name node on the given port.
   */
  private static MiniDFSCluster start(File baseDir, int nameNodePort, int dataNodes)
      throws Exception {
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, baseDir.getAbsolutePath());
    conf.set("dfs.namenode.rpc-bind-host", "127.0.0.1");
    conf.set("dfs.namenode.http-address", "127.0.0.1:0");
    conf.set("dfs.namenode.https-address", "127.0.0.1:0");
    return new MiniDFSCluster.Builder(conf, baseDir)
        .nameNodePort(nameNodePort)
        .numDataNodes(dataNodes)
        .build();
  }
}
