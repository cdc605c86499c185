/*
 * Checks that LogUtils.setLevel sets the log4j level of a named logger, and that the SLF4J logger
 * with the same name reflects that level. An unknown level name must be refused, leaving the
 * current level unchanged.
 */
package io.proton.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogUtilsTest {

  @Test
  void setLevelChangesTheBoundBackendAndRefusesUnknownLevels() {
    LogUtils.setLevel("a1.log.test", "trace");
    assertEquals(Level.TRACE, Logger.getLogger("a1.log.test").getLevel());
    assertTrue(LoggerFactory.getLogger("a1.log.test").isTraceEnabled());

    assertThrows(IllegalArgumentException.class, () -> LogUtils.setLevel("a1.log.test", "verbose"));
    assertEquals(Level.TRACE, Logger.getLogger("a1.log.test").getLevel());
  }
}
