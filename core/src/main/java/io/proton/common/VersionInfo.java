/*
 * Reports build identity. The version comes from the Version class, while revision, build time,
 * builder and repository are fixed literals. versionReport formats these into three lines, which
 * logVersion sends to the logger and main prints to standard output.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {
  private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());

  private VersionInfo() {}

  public static String version() {
    return Version.version;
  }

  public static String revision() {
    return "8f25c1b18a5701c2aca3753f550694a79f74e3fb";
  }

  public static String date() {
    return "Thu 19 Mar 2026 02:18:12 PM CST";
  }

  public static String user() {
    return "root";
  }

  public static String repoUrl() {
    return "git@git.example:emr/proton.git";
  }

  /**
   * The order is fixed: product version first, then repository with revision, then builder with
   * build time. Both callers emit the list unchanged.
   */
  static List<String> versionReport() {
    return Arrays.asList(
        String.format("Proton %s", version()),
        String.format("Source code repository %s revision %s", repoUrl(), revision()),
        String.format("Compiled by %s on %s", user(), date()));
  }

  public static void logVersion() {
    for (String line : versionReport()) {
      LOG.info(line);
    }
  }

  public static void main(String[] args) {
    for (String line : versionReport()) {
      System.out.println(line);
    }
  }
}
