/*
 * Holds build metadata as public static strings; wrapping version in new String keeps it out of
 * callers' compiled constants.
 */
package io.proton;

public class Version {
  public static final String version = new String("2.3.8");

  public static final String revision = "8f25c1b18a5701c2aca3753f550694a79f74e3fb";

  public static final String user = "root";

  public static final String date = "Thu 19 Mar 2026 02:18:12 PM CST";

  public static final String repoUrl = "git@code.example:emr/proton.git";
}
