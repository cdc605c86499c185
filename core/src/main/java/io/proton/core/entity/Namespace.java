/*
 * Describes a namespace by ID, scheme, name and configuration. Block size and replication are read
 * from the configuration, and invalid values are rejected at construction with
 * IllegalArgumentException. Equality and hashing use only ID, scheme and name, so the
 * configuration does not affect them.
 */
package io.proton.core.entity;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Objects;

public class Namespace {
  // Block size must be in range [MIN_BLOCK_SIZE, MAX_BLOCK_SIZE]
  public static int MIN_BLOCK_SIZE = 512;
  /**
   * 512 << 20 is 536870912 bytes, which is 512 MiB.
   */
  public static int MAX_BLOCK_SIZE = 512 << 20;

  private final long id;
  private final String scheme;
  private final String name;
  private final Conf conf;

  private final int blockSize;
  private final int replication;

  private Namespace(long id, String scheme, String name, Conf conf) {
    this.id = id;
    this.scheme = scheme;
    this.name = name;
    this.conf = conf;

    // Both values come from conf rather than from parameters, so a conf with an out-of-range block
    // size makes of throw.
    this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE);
    this.replication = conf.get(NsConfKeys.NS_BLOCK_REPLICATION);

    Preconditions.checkArgument(id >= 0, "Namespace id should not be negative number");
    // A null name fails here with NullPointerException from contains.
    Preconditions.checkArgument(!name.contains("/"), "Name cannot contain any slash: %s", name);
    // A block size of 256 fails this bound, while 512 and 536870912 both pass the two checks.
    Preconditions.checkArgument(
        blockSize >= MIN_BLOCK_SIZE, "Block size %s must be >= %s", blockSize, MIN_BLOCK_SIZE);
    Preconditions.checkArgument(
        blockSize <= MAX_BLOCK_SIZE, "Block size %s must be <= %s", blockSize, MAX_BLOCK_SIZE);
    Preconditions.checkArgument(replication >= 1, "Replication %s must be >= 1", replication);
  }

  public static Namespace of(long id, String scheme, String name, Conf conf) {
    return new Namespace(id, scheme, name, conf);
  }

  public long id() {
    return id;
  }

  public String scheme() {
    return scheme;
  }

  public String name() {
    return name;
  }

  public Conf conf() {
    return conf;
  }

  public Map<String, String> props() {
    return conf.unmodifiableMap();
  }

  public int blockSize() {
    return blockSize;
  }

  public int replication() {
    return replication;
  }

  /**
   * Both the key and the URI are built by MetaURI from scheme and name alone; the ID plays no
   * part.
   */
  public String asKey() {
    return MetaURI.nsKey(scheme, name);
  }

  public MetaURI uri() {
    return MetaURI.of(scheme, name, "/");
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, scheme, name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof Namespace)) {
      return false;
    }

    Namespace that = (Namespace) o;
    return Objects.equals(id, that.id)
        && Objects.equals(scheme, that.scheme)
        && Objects.equals(name, that.name);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("scheme", scheme)
        .add("name", name)
        .add("props", conf.unmodifiableMap())
        .toString();
  }
}
