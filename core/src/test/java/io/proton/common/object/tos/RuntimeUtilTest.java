/*
 * Checks RuntimeUtil.extractRuntimeInfo, which builds a map of runtime facts from the
 * sun.java.command system property and from Conf: the engine, the Proton version, custom tags and
 * a prefix. runtimeOf swaps the property in for one call and restores it afterwards, so other
 * tests see the value they started with.
 */
package io.proton.common.object.tos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.proton.Version;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RuntimeUtilTest {

  private static Map<String, String> runtimeOf(String command, Conf conf) {
    // Saves the launch command so it can be restored.
    String old = System.getProperty("sun.java.command");
    System.setProperty("sun.java.command", command);
    try {
      return RuntimeUtil.extractRuntimeInfo(conf);
    } finally {
      // System.setProperty throws on a null value, so a property that was unset is restored as an
      // empty string.
      System.setProperty("sun.java.command", old == null ? "" : old);
    }
  }

  @Test
  void engineComesFromTheLaunchCommandAndTagsFromConf() {
    Conf conf = Conf.of()
        .set(ConfKeys.TOS_USER_AGENT_CUSTOMIZED_TAG, " a = 1;b=2=3;c=; d=4")
        .set(ConfKeys.TOS_USER_AGENT_PREFIX, "pre");
    Map<String, String> info =
        runtimeOf("org.apache.spark.deploy.SparkSubmit --class Foo app.jar", conf);
    assertEquals("Spark", info.get("engine"));
    assertEquals(Version.version, info.get("Proton"));
    assertEquals("1", info.get("a"));
    assertEquals("4", info.get("d"));
    assertFalse(info.containsKey("b") || info.containsKey("c"));
    assertEquals("pre", info.get("prefix"));

    // An unknown main class, with its leading space trimmed, becomes the engine as it stands.
    assertEquals("my.Main", runtimeOf(" my.Main --x", Conf.of()).get("engine"));
  }
}
