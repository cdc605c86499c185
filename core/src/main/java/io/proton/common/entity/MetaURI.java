package io.proton.common.entity;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A file's address split into scheme, authority and path, e.g. tos://bucket/a/b. The scheme and
 * the authority name the namespace the file belongs to, whose key is {@code scheme://authority}.
 */
public final class MetaURI {
  private static final String SEPARATOR = "://";

  /**
   * After construction the scheme and authority are non-empty, the authority holds no slash, and
   * the path starts with a slash.
   */
  private final String scheme;
  private final String authority;
  private final String path;

  private MetaURI(String scheme, String authority, String path) {
    Preconditions.checkArgument(scheme != null && !scheme.isEmpty(), "Scheme cannot be empty");
    Preconditions.checkArgument(authority != null && !authority.isEmpty(),
        "Authority cannot be empty");
    Preconditions.checkArgument(!authority.contains("/"), "Authority cannot contain a slash: %s",
        authority);
    this.scheme = scheme;
    this.authority = authority;
    // A null or empty path becomes "/", so of(s, a, null) equals of(s, a, "/").
    this.path = path == null || path.isEmpty() ? "/" : path;
    Preconditions.checkArgument(this.path.startsWith("/"), "Path must be absolute: %s", path);
  }

  public static MetaURI of(String scheme, String authority, String path) {
    return new MetaURI(scheme, authority, path);
  }

  /**
   * Parses scheme://authority/path; the path is kept as written and is "/" when missing.
   */
  public static MetaURI of(String uri) {
    Preconditions.checkNotNull(uri, "URI cannot be null");
    int sep = uri.indexOf(SEPARATOR);
    // sep > 0 rejects both a missing :// and an empty scheme such as ://bucket. The first ://
    // found is the split point.
    Preconditions.checkArgument(sep > 0, "URI has no scheme: %s", uri);
    int authStart = sep + SEPARATOR.length();
    int pathStart = uri.indexOf('/', authStart);
    if (pathStart < 0) {
      return new MetaURI(uri.substring(0, sep), uri.substring(authStart), "/");
    }
    return new MetaURI(uri.substring(0, sep), uri.substring(authStart, pathStart),
        uri.substring(pathStart));
  }

  /**
   * The key of the namespace of a scheme and an authority, e.g. tos://bucket.
   */
  public static String nsKey(String scheme, String authority) {
    return scheme + SEPARATOR + authority;
  }

  public String scheme() {
    return scheme;
  }

  public String authority() {
    return authority;
  }

  public String path() {
    return path;
  }

  public String toNsKey() {
    return nsKey(scheme, authority);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MetaURI)) {
      return false;
    }
    MetaURI that = (MetaURI) o;
    // Paths compare as written, with no normalisation, so /a and /a/ are different URIs.
    return scheme.equals(that.scheme) && authority.equals(that.authority) && path.equals(that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scheme, authority, path);
  }

  @Override
  public String toString() {
    return toNsKey() + path;
  }
}
