/*
 * Holds the master, data and kv service names as string constants.
 */
package io.proton.core.util;

public class ServiceNames {
  public static final String MASTER_SERVICE = "master";

  public static final String DATA_SERVICE = "data";

  public static final String KV_SERVICE = "kv";

  private ServiceNames() {
  }
}
