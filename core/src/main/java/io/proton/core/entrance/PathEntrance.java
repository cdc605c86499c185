package io.proton.core.entrance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.Path;

/**
 * Lets paths in by rules on directories: the rule of the longest listed path that is the path
 * itself or one of its ancestors decides, so with "/" allowed and "/a" denied, "/a/b" is denied and
 * "/ab" allowed. A path no rule covers is not let in. Subclasses fill {@link #paths}.
 */
public abstract class PathEntrance implements Entrance<Path> {

  public enum EntryType {
    ALLOW,
    DENY
  }

  /**
   * Normalized absolute paths (see {@link EntranceUtils#normalize}) and their rules.
   */
  protected final Map<String, EntryType> paths = new ConcurrentHashMap<>();

  @Override
  public boolean isAllowed(Path path) {
    // Only the path part counts; a scheme and an authority are the namespace's, not a rule's.
    String p = EntranceUtils.normalize(path.toUri().getPath());
    // Walks up one directory at a time, e.g. "/a/b/c" tries "/a/b/c", "/a/b", "/a", then "/".
    while (true) {
      EntryType type = paths.get(p);
      if (type != null) {
        return type == EntryType.ALLOW;
      }
      // An empty path, as from a URI with no path part, ends the walk denied unless "" itself has
      // a rule.
      if (p.equals("/") || p.isEmpty()) {
        return false;
      }
      int slash = p.lastIndexOf('/');
      // A slash at index 0 means a top-level path such as "/a", whose parent is the root; a path
      // with no slash also goes to the root.
      p = slash <= 0 ? "/" : p.substring(0, slash);
    }
  }
}
