/*
 * Checks that the version report is exactly three lines in this order: the product version, the
 * source repository with its revision, and who compiled it and when. Each line is compared with a
 * fixed expected string.
 */
package io.proton.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VersionInfoTest {

  @Test
  void reportHasVersionRepositoryAndBuilderLinesInOrder() {
    assertEquals(Arrays.asList(
            "Proton 2.3.8",
            "Source code repository git@git.example:emr/proton.git revision "
                + "8f25c1b18a5701c2aca3753f550694a79f74e3fb",
            "Compiled by root on Thu 19 Mar 2026 02:18:12 PM CST"),
        VersionInfo.versionReport());
  }
}
