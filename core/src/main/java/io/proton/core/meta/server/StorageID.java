/*
 * Identifies a data server by the pair of its id and endpoint. The pair serves as a value key,
 * with equality and hashing over both fields.
 */
package io.proton.core.meta.server;

import io.proton.common.util.Endpoint;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Who a data server is: its id and the endpoint it serves on, as its heartbeat reports them.
 */
public final class StorageID {
  private final long id;
  private final Endpoint endpoint;

  private StorageID(long id, Endpoint endpoint) {
    this.id = id;
    this.endpoint = endpoint;
  }

  public static StorageID of(long id, Endpoint endpoint) {
    return new StorageID(id, endpoint);
  }

  public long id() {
    return id;
  }

  public Endpoint endpoint() {
    return endpoint;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StorageID)) {
      return false;
    }
    StorageID that = (StorageID) o;
    // Both fields must match, so the same endpoint under a new id counts as a different server.
    return id == that.id && Objects.equals(endpoint, that.endpoint);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, endpoint);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", id).add("endpoint", endpoint).toString();
  }
}
