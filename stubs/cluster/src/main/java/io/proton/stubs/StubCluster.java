/*
 * A stand-in cluster launcher: starts the master stand-in and N data server stand-ins on loopback
 * ports with a backend configuration, and prints the client settings that reach them.
 */
package io.proton.stubs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.stubs.dataserver.StubDataServer;
import io.proton.stubs.master.StubMaster;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * The master listens on 127.0.0.1; data server i (1-based) on 127.0.0.(i+1), since clients reach
 * every data server's cache RPCs on one port, proton.dataserver.ipc.port. All ports are chosen
 * free. Usage:
 * <pre>
 * java -cp ... io.proton.stubs.StubCluster [-n 3] [-conf site.xml] [-D key=value ...]
 * </pre>
 * The -conf and -D settings are the data servers' backend configuration (e.g. the namespace's
 * proton.ns.chunk-size); it prints the client settings as key=value lines and runs until killed.
 */
public class StubCluster implements Closeable {
  private static final int BIND_ATTEMPTS = 5;

  private final List<StubDataServer> dataServers = new ArrayList<>();
  private StubMaster master;

  private StubCluster() {
  }

  public static StubCluster start(Conf backendConf, int numDataServers) throws IOException {
    IOException last = null;
    for (int attempt = 0; attempt < BIND_ATTEMPTS; attempt++) {
      StubCluster cluster = new StubCluster();
      try {
        cluster.startServers(backendConf, numDataServers);
        return cluster;
      } catch (IOException e) {
        // Another process may hold the shared IPC port on one of the addresses; pick another.
        cluster.close();
        last = e;
      }
    }
    throw last;
  }

  private void startServers(Conf backendConf, int n) throws IOException {
    int ipcPort = 0;
    List<Endpoint> endpoints = new ArrayList<>();
    for (int i = 1; i <= n; i++) {
      StubDataServer ds = new StubDataServer(backendConf, "127.0.0." + (i + 1), 0, ipcPort);
      dataServers.add(ds);
      endpoints.add(ds.start());
      ipcPort = ds.ipcPort();
    }
    master = new StubMaster("127.0.0.1", 0, endpoints);
    master.start();
  }

  public StubMaster master() {
    return master;
  }

  /** Data server i, 1-based as the master's ids. */
  public StubDataServer dataServer(int id) {
    return dataServers.get(id - 1);
  }

  /** Stops data server i; the master keeps reporting it, as a real one would until it expires. */
  public void stopDataServer(int id) {
    dataServer(id).close();
  }

  /** What a client sets to reach this cluster. */
  public Map<String, String> clientSettings() {
    Map<String, String> settings = new LinkedHashMap<>();
    settings.put(ConfKeys.TOPOLOGY_LOOKUP_ADDRESSES.key(), master.endpoint().toString());
    settings.put(ConfKeys.DATA_SERVER_IPC_PORT.key(), String.valueOf(dataServers.get(0).ipcPort()));
    return settings;
  }

  @Override
  public void close() {
    if (master != null) {
      CommonUtils.runQuietly(master::close);
    }
    dataServers.forEach(ds -> CommonUtils.runQuietly(ds::close));
  }

  public static void main(String[] args) throws Exception {
    Configuration hadoopConf = new Configuration();
    int n = 3;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-n":
          n = Integer.parseInt(args[++i]);
          break;
        case "-conf":
          hadoopConf.addResource(new Path(args[++i]));
          break;
        case "-D":
          String[] kv = args[++i].split("=", 2);
          hadoopConf.set(kv[0], kv.length > 1 ? kv[1] : "");
          break;
        default:
          System.err.println("Usage: StubCluster [-n N] [-conf site.xml] [-D key=value ...]");
          System.exit(2);
      }
    }
    StubCluster cluster = start(Conf.copyOf(hadoopConf), n);
    Runtime.getRuntime().addShutdownHook(new Thread(cluster::close));
    cluster.clientSettings().forEach((k, v) -> System.out.println(k + "=" + v));
    for (int i = 1; i <= n; i++) {
      System.out.println("data server " + i + ": " + cluster.dataServer(i).endpoint());
    }
    System.out.flush();
    new CountDownLatch(1).await();
  }
}
