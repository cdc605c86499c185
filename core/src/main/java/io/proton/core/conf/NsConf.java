package io.proton.core.conf;

import io.proton.common.conf.Conf;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Configuration of one namespace (a scheme and an authority, e.g. a bucket). A namespace key
 * {@code proton.ns.<scheme>.<authority>.<name>} overrides {@code proton.ns.<name>} for that
 * namespace only, so {@code proton.ns.tos.logs.block-size=1048576} gives the tos://logs namespace
 * 1 MiB blocks while the others keep {@code proton.ns.block-size}.
 */
public class NsConf {
  public static final String NS_PREFIX = "proton.ns.";

  private NsConf() {
  }

  /**
   * A copy of conf in which the namespace's own values replace the shared ones; conf is not
   * changed.
   */
  public static Conf getNsConf(Conf conf, String scheme, String authority) {
    Preconditions.checkNotNull(conf, "Conf cannot be null");
    Preconditions.checkArgument(scheme != null && !scheme.isEmpty(), "Scheme cannot be empty");
    Preconditions.checkArgument(authority != null && !authority.isEmpty(),
        "Authority cannot be empty");

    String nsPrefix = nsPrefix(scheme, authority);
    // The copy keeps the namespace keys themselves as well as the replaced shared ones.
    Conf nsConf = conf.copy();
    for (Map.Entry<String, String> entry : conf.unmodifiableMap().entrySet()) {
      String key = entry.getKey();
      // The length check skips a key that is exactly the prefix, which would otherwise map to the
      // bare "proton.ns.".
      if (key.startsWith(nsPrefix) && key.length() > nsPrefix.length()) {
        // For example, proton.ns.tos.logs.block-size is written as proton.ns.block-size, replacing
        // the shared value in the copy.
        nsConf.set(NS_PREFIX + key.substring(nsPrefix.length()), entry.getValue());
      }
    }
    return nsConf;
  }

  /**
   * The prefix of the keys that belong to one namespace, e.g. proton.ns.tos.logs. for tos://logs.
   */
  public static String nsPrefix(String scheme, String authority) {
    return NS_PREFIX + scheme + "." + authority + ".";
  }
}
