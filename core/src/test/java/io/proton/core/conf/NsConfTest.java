/*
 * Checks how per-namespace settings come out of one shared Conf. Keys under
 * proton.ns.<scheme>.<name> override shared ones for that namespace only, and an out-of-range
 * block size is refused when the namespace is built. It also checks that INI text is loaded into a
 * Conf.
 */
package io.proton.core.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.core.entity.Namespace;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NsConfTest {

  @Test
  void namespaceKeysOverrideSharedOnesForThatNamespaceOnly() {
    Conf conf = Conf.of()
        .set(NsConfKeys.NS_BLOCK_SIZE, 4096)
        .set("proton.ns.tos.logs.block-size", "1024")
        .set("proton.ns.tos.logs.block-replication", "2");

    // getNsConf lays the proton.ns.tos.logs keys over the shared ones, so block-size 1024 beats
    // the shared 4096 and replication becomes 2.
    Namespace logs = Namespace.of(0L, "tos", "logs", NsConf.getNsConf(conf, "tos", "logs"));
    assertEquals(1024, logs.blockSize());
    assertEquals(2, logs.replication());

    // The data namespace has no keys of its own, so it sees the shared 4096 and the defaults the
    // test expects for keys nobody set: replication 1 and CRC32C.
    Namespace other = Namespace.of(0L, "tos", "data", NsConf.getNsConf(conf, "tos", "data"));
    assertEquals(4096, other.blockSize());
    assertEquals(1, other.replication());
    assertEquals("CRC32C", other.conf().get(NsConfKeys.NS_CHECKSUM_TYPE));
    // The shared conf is left as it was.
    assertEquals(4096, conf.get(NsConfKeys.NS_BLOCK_SIZE));
  }

  @Test
  void namespaceOutsideBlockSizeRangeIsRefused() {
    Conf conf = Conf.of().set("proton.ns.hdfs.nn.block-size", "100");
    // Both calls sit in the lambda, so the exception may come from getNsConf or from Namespace.of;
    // either way 100 is outside the accepted block-size range.
    assertThrows(IllegalArgumentException.class,
        () -> Namespace.of(0L, "hdfs", "nn", NsConf.getNsConf(conf, "hdfs", "nn")));
  }

  @Test
  void iniSectionsPrefixKeysAndCommentsAreSkipped() throws Exception {
    String ini = "; comment\nproton.a = 1\n[proton.ns]\n# comment\nblock-size=2048\n";
    Conf conf = Conf.of();
    INIConf.load(conf, new ByteArrayInputStream(ini.getBytes(StandardCharsets.UTF_8)));
    // A key written before any section header is kept exactly as written.
    assertEquals("1", conf.unmodifiableMap().get("proton.a"));
    // block-size under [proton.ns] is stored with the section as prefix, as proton.ns.block-size,
    // and the ; and # lines add nothing.
    assertEquals(2048, conf.get(NsConfKeys.NS_BLOCK_SIZE));
  }
}
