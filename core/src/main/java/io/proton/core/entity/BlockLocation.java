package io.proton.core.entity;

import io.proton.common.util.Endpoint;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A data server holding a replica of a block: its id when known and the host and transfer port
 * that readers connect to. A location read back from the wire has no id.
 */
public class BlockLocation {
  /** The id of a location whose server id is not known. */
  public static final long UNKNOWN_ID = -1L;

  private final long id;
  private final String host;
  private final int port;

  public BlockLocation(String host, int port) {
    this(UNKNOWN_ID, host, port);
  }

  public BlockLocation(long id, String host, int port) {
    this.id = id;
    this.host = host;
    this.port = port;
  }

  public static BlockLocation of(long id, String host, int port) {
    return new BlockLocation(id, host, port);
  }

  public long id() {
    return id;
  }

  public String host() {
    return host;
  }

  public int port() {
    return port;
  }

  public Endpoint endpoint() {
    return Endpoint.of(host, port);
  }

  /**
   * Equal when host and port match; the id is left out because a location that crossed the wire
   * has lost it.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BlockLocation)) {
      return false;
    }
    BlockLocation that = (BlockLocation) o;
    // Two entries for one server, one with an id and one with UNKNOWN_ID, are equal; a hash set
    // keeps whichever was added first.
    return port == that.port && Objects.equals(host, that.host);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, leaving out id, so equal locations hash alike.
    return Objects.hash(host, port);
  }

  @Override
  public String toString() {
    // Shows the id, so equal locations can print differently.
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("host", host)
        .add("port", port)
        .toString();
  }
}
