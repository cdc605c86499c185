/*
 * Pools RPC client connections by endpoint. Each endpoint gets a Route with a fixed array of
 * slots, and leases walk the slots round-robin. A slot's connection is opened on first use and
 * reopened when it is no longer active. A background cleaner closes connections whose last lease
 * is too old, and shutdown closes everything and refuses further leases.
 */
package io.proton.core.ipc.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps up to proton.rpc.client.pool.max-connections-per-route connections per endpoint, handed
 * out in turn; each connection carries many requests at once. A broken connection is replaced
 * on the next lease, and one unused for proton.rpc.client.pool.connection-idle-time-ms is closed.
 */
public class ConnectionPool {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectionPool.class);

  /** Opens a connection to an endpoint. */
  @FunctionalInterface
  public interface ConnectionFactory {
    ClientConnection create(Endpoint endpoint) throws IOException;
  }

  private final ConnectionFactory factory;
  /**
   * Must be positive, because it sizes each Route's arrays and is the divisor when a slot is
   * picked.
   */
  private final int maxConnsPerRoute;
  private final long idleTimeMs;
  /**
   * Filled lazily, one Route per endpoint, on the first getConn for that endpoint.
   */
  private final Map<Endpoint, Route> routes = new ConcurrentHashMap<>();
  private final ScheduledExecutorService cleaner;
  private volatile boolean closed = false;

  public ConnectionPool(ConnectionFactory factory, Conf conf) {
    this.factory = factory;
    this.maxConnsPerRoute = conf.get(ConfKeys.RPC_CLIENT_MAX_CONNS_PER_ROUTE);
    this.idleTimeMs = conf.get(ConfKeys.RPC_CLIENT_CONN_IDLE_TIME_MS);
    Preconditions.checkArgument(maxConnsPerRoute > 0, "'%s' must be positive",
        ConfKeys.RPC_CLIENT_MAX_CONNS_PER_ROUTE.key());
    this.cleaner = Executors.newSingleThreadScheduledExecutor(
        ThreadPools.newDaemonThreadFactory("rpc-connection-cleaner"));
    // The idle check runs every half idle time, but never more often than once a second. With an
    // idle time of 60000 ms it runs every 30000 ms, so an unused connection may stay open up to
    // about 90000 ms.
    long period = Math.max(1000L, idleTimeMs / 2);
    this.cleaner.scheduleWithFixedDelay(this::closeIdle, period, period, TimeUnit.MILLISECONDS);
  }

  /** Leases a live connection to the endpoint, opening one if the slot in turn has none. */
  public ClientConnection getConn(Endpoint endpoint) throws IOException {
    if (closed) {
      throw new IOException("The connection pool is shut down");
    }
    // computeIfAbsent only creates the Route; lease(), which may connect, runs after the map call
    // returns.
    return routes.computeIfAbsent(endpoint, Route::new).lease();
  }

  public void shutdown() {
    closed = true;
    cleaner.shutdownNow();
    routes.values().forEach(Route::closeAll);
    routes.clear();
  }

  private void closeIdle() {
    long now = System.currentTimeMillis();
    routes.values().forEach(r -> r.closeIdle(now));
  }

  private class Route {
    private final Endpoint endpoint;
    private final ClientConnection[] conns = new ClientConnection[maxConnsPerRoute];
    private final long[] lastUsed = new long[maxConnsPerRoute];
    private final AtomicInteger next = new AtomicInteger();

    Route(Endpoint endpoint) {
      this.endpoint = endpoint;
    }

    ClientConnection lease() throws IOException {
      // floorMod keeps the slot index non-negative once the counter wraps. With 3 slots, a counter
      // of -2147483648 gives slot 1, where % would give -2.
      int i = Math.floorMod(next.getAndIncrement(), conns.length);
      // Locking the route stops two threads from opening a connection for the same slot. Other
      // leases on this route wait while a connect is in progress.
      synchronized (this) {
        ClientConnection conn = conns[i];
        if (conn == null || !conn.isActive()) {
          if (conn != null) {
            CommonUtils.runQuietly(conn::close);
          }
          conn = factory.create(endpoint);
          LOG.debug("Opened connection {} to {}", conn, endpoint);
          conns[i] = conn;
        }
        // Idle time counts from the last lease, not from the last response on the connection.
        lastUsed[i] = System.currentTimeMillis();
        return conn;
      }
    }

    synchronized void closeIdle(long now) {
      for (int i = 0; i < conns.length; i++) {
        if (conns[i] != null && now - lastUsed[i] > idleTimeMs) {
          LOG.debug("Closing idle connection {}", conns[i]);
          CommonUtils.runQuietly(conns[i]::close);
          // Nulling the slot makes the next lease of it open a new connection.
          conns[i] = null;
        }
      }
    }

    synchronized void closeAll() {
      for (int i = 0; i < conns.length; i++) {
        if (conns[i] != null) {
          CommonUtils.runQuietly(conns[i]::close);
          conns[i] = null;
        }
      }
    }
  }
}
