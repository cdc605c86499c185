/*
 * Holds stateless static helpers used by the file system layer. They test path containment and
 * convert a Conf into a Hadoop Configuration. Others backfill scheme-specific multipart keys from
 * their deprecated names, resolve a default URI or scheme, and convert between object keys and
 * paths. The rest parse the checksum type and probe whether a class can be loaded.
 */
package io.proton.fs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKey;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.DynConfKey;
import io.proton.common.object.ObjectUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.ReflectionUtils;

public class FSUtils {
  public static final String SLASH = "/";

  /**
   * Maps each scheme-templated multipart key to its deprecated fixed-name key; only
   * withCompatibleKeys reads it.
   */
  private static final Map<DynConfKey<Long>, ConfKey<Long>> INTEGER_COMPATIBLE_KEY_ALIAS =
      ImmutableMap.of(
          ConfKeys.MULTIPART_SIZE, ConfKeys.DEPRECATED_MULTIPART_SIZE_KEY,
          ConfKeys.MULTIPART_THRESHOLD, ConfKeys.DEPRECATED_MULTIPART_THRESHOLD_KEY,
          ConfKeys.MULTIPART_COPY_THRESHOLD, ConfKeys.DEPRECATED_MULTIPART_COPY_THRESHOLD_KEY);

  private FSUtils() {}

  public static boolean inSubtree(String root, String p) {
    return inSubtree(new Path(root), new Path(p));
  }

  /**
   * A root of "/" contains every node. Otherwise the node is walked up by getParent and each
   * ancestor is compared with root. For example, root /a and node /a/b/c test /a/b/c, then /a/b,
   * then /a, which matches. Path equality compares full URIs, so a qualified and an unqualified
   * form of the same path do not match.
   */
  public static boolean inSubtree(Path root, Path node) {
    Preconditions.checkNotNull(root, "Root cannot be null");
    Preconditions.checkNotNull(node, "Node cannot be null");
    if (root.isRoot()) {
      return true;
    }
    if (Objects.equals(root, node)) {
      return true;
    }
    while (!node.isRoot()) {
      if (Objects.equals(root, node)) {
        return true;
      }
      node = node.getParent();
    }
    return false;
  }

  public static Configuration toHadoopConf(Conf conf) {
    // Passing false skips loading default resources, so only the entries copied from conf are
    // present.
    Configuration hadoopConf = new Configuration(false);
    conf.unmodifiableMap().forEach(hadoopConf::set);
    return hadoopConf;
  }

  public static FileSystem createFileSystem(URI uri, Configuration conf) throws IOException {
    Class<? extends FileSystem> clazz = FileSystem.getFileSystemClass(uri.getScheme(), conf);
    return ReflectionUtils.newInstance(clazz, conf);
  }

  /**
   * Mutates and returns the same Configuration. For each alias pair, the deprecated value is
   * copied to the scheme-formatted key only when that key is unset, so an explicitly set new key
   * always wins.
   */
  public static Configuration withCompatibleKeys(Configuration conf, String scheme) {
    for (Map.Entry<DynConfKey<Long>, ConfKey<Long>> entry :
        INTEGER_COMPATIBLE_KEY_ALIAS.entrySet()) {
      ConfKey<Long>
          newKey = entry.getKey().format(scheme);
      ConfKey<Long> deprecatedKey = entry.getValue();
      String newValue = conf.get(newKey.key());
      String deprecatedValue = conf.get(deprecatedKey.key());
      if (newValue == null && deprecatedValue != null) {
        conf.set(newKey.key(), deprecatedValue);
      }
    }
    return conf;
  }

  /**
   * With neither scheme nor authority, the default URI replaces the input outright. With a scheme
   * but no authority, the default URI is used only when its scheme matches and it has an
   * authority. Every other input is returned unchanged.
   */
  public static URI normalizeURI(URI fsUri, Configuration hadoopConfig) {
    final String scheme = fsUri.getScheme();
    final String authority = fsUri.getAuthority();

    if (scheme == null && authority == null) {
      fsUri = FileSystem.getDefaultUri(hadoopConfig);
    } else if (scheme != null && authority == null) {
      URI defaultUri = FileSystem.getDefaultUri(hadoopConfig);
      if (scheme.equals(defaultUri.getScheme()) && defaultUri.getAuthority() != null) {
        fsUri = defaultUri;
      }
    }
    return fsUri;
  }

  public static String scheme(Configuration conf, URI uri) {
    if (uri.getScheme() != null && !uri.getScheme().isEmpty()) {
      return uri.getScheme();
    }
    return FileSystem.getDefaultUri(conf).getScheme();
  }

  /**
   * Object keys carry no leading slash, so "a/b" becomes the path "/a/b".
   */
  public static Path keyToPath(String key) {
    return new Path(SLASH + key);
  }

  public static String pathToKey(Path p) {
    return pathToKey(p, false);
  }

  public static String pathToKey(Path p, Boolean isDir) {
    return ObjectUtils.uriToKey(p.toUri(), isDir);
  }

  /**
   * The value must match a DataChecksum.Type constant name exactly. An unknown name becomes an
   * IOException.
   */
  public static DataChecksum.Type getChecksumType(Configuration conf) throws IOException {
    // fill in default checksum type
    final String checksumTypeStr = conf.get("dfs.checksum.type", "CRC32C");

    try {
      return DataChecksum.Type.valueOf(checksumTypeStr);
    } catch (IllegalArgumentException iae) {
      throw new IOException("Invalid checksum type in dfs.checksum.type: " + checksumTypeStr);
    }
  }

  /**
   * Only Exceptions are caught, so linkage Errors raised while loading or initializing the class
   * still propagate.
   */
  public static boolean isClassFound(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
