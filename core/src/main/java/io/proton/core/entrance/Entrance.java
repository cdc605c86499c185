package io.proton.core.entrance;

import io.proton.common.conf.Conf;

/**
 * Decides which items of one namespace (a scheme and an authority) are let in, e.g. which paths
 * get their data cached.
 *
 * @param <T> the kind of item asked about
 */
public interface Entrance<T> {

  /**
   * Reads the rules of the namespace from conf; called once before {@link #isAllowed}.
   */
  void initialize(Conf conf, String scheme, String authority);

  /**
   * Whether the item is let in under the rules that initialize read.
   */
  boolean isAllowed(T item);
}
