package io.proton.core.entrance;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.List;

/**
 * Puts entrance paths in one form, so that differently written forms of a path compare equal.
 */
public class EntranceUtils {
  /**
   * Only static helpers; no instances.
   */
  private EntranceUtils() {
  }

  /**
   * Trims the path, folds repeated slashes and drops a trailing slash, e.g. " /a//b/ " gives
   * "/a/b"; the root stays "/".
   */
  public static String normalize(String path) {
    Preconditions.checkNotNull(path, "Path cannot be null");
    // Trimming comes first, so slashes at either end are seen; runs of two or more slashes become
    // one.
    String p = path.trim().replaceAll("/{2,}", "/");
    // The length check keeps the root from becoming empty; "///" folds to "/" and stays so.
    if (p.length() > 1 && p.endsWith("/")) {
      p = p.substring(0, p.length() - 1);
    }
    return p;
  }

  /**
   * Accepts only normalized absolute paths without "." or ".." parts.
   *
   * @throws IllegalArgumentException naming the first bad path
   */
  public static void validate(List<String> paths) {
    Preconditions.checkNotNull(paths, "Paths cannot be null");
    for (String path : paths) {
      Preconditions.checkArgument(path != null && path.startsWith("/"),
          "Path must be absolute: %s", path);
      // A path that normalize would change is rejected, not rewritten, e.g. "/a/" or "/a//b".
      Preconditions.checkArgument(path.equals(normalize(path)), "Path is not normalized: %s", path);
      // The leading slash yields an empty first part, which passes the check below.
      for (String part : path.split("/")) {
        Preconditions.checkArgument(!part.equals(".") && !part.equals(".."),
            "Path cannot contain '.' or '..': %s", path);
      }
    }
  }
}
