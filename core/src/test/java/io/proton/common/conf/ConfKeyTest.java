/*
 * Tests how ConfKey values are read from Conf: typed parsing with trimming, and defaults for
 * absent keys. It also covers comma-separated lists, parse errors that name the key, placeholder
 * formatting of dynamic keys, the switch that lets prefixed keys override plain ones, and getOr
 * falling back to a second key.
 */
package io.proton.common.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfKeyTest {

  @Test
  void valuesAreParsedByTypeAndAbsentKeysGiveTheDefault() {
    Conf conf = Conf.of()
        .set(ConfKeys.CACHE_ENABLED, true)
        .set(ConfKeys.META_SERVER_PORT.key(), " 2020 ")
        .set(ConfKeys.MAX_BLOCK_META_CACHE_SIZE.key(), "4096");
    assertEquals(true, conf.get(ConfKeys.CACHE_ENABLED));
    assertEquals(2020, conf.get(ConfKeys.META_SERVER_PORT));
    assertEquals(4096L, conf.get(ConfKeys.MAX_BLOCK_META_CACHE_SIZE));
    // The bind address was never set, so the default of the key is returned.
    assertEquals("0.0.0.0", conf.get(ConfKeys.META_SERVER_BIND_ADDR));

    Properties props = new Properties();
    props.setProperty("proton.metaserver.port", "7");
    // readValue also reads directly from a java.util.Properties, without a Conf.
    assertEquals(7, ConfKeys.META_SERVER_PORT.readValue(props));
  }

  @Test
  void listsAreCommaSeparatedTrimmedWithoutEmpties() {
    ConfKey<List<String>> key = ConfKeys.META_SERVER_ADDRESSES;
    // In " a:1, ,b:2," the blank middle piece and the empty tail are dropped, leaving a:1 and b:2.
    assertEquals(Arrays.asList("a:1", "b:2"), Conf.of().set(key.key(), " a:1, ,b:2,").get(key));
    // An empty string gives an empty list, not a list holding one empty element.
    assertEquals(List.of(), Conf.of().set(key.key(), "").get(key));
    assertEquals(Arrays.asList("x", "y"), Conf.of().set(key, "x", "y").get(key));
  }

  @Test
  void unparsableValueNamesTheKey() {
    Conf conf = Conf.of()
        .set(ConfKeys.META_SERVER_PORT.key(), "80a")
        .set(ConfKeys.CACHE_ENABLED.key(), "yes");
    IllegalArgumentException e =
        assertThrows(IllegalArgumentException.class, () -> conf.get(ConfKeys.META_SERVER_PORT));
    // The error message must contain the key name, so a bad setting can be traced to its key.
    assertTrue(e.getMessage().contains("proton.metaserver.port"), e.getMessage());
    assertThrows(IllegalArgumentException.class, () -> conf.get(ConfKeys.CACHE_ENABLED));
  }

  @Test
  void dynamicKeyFormatsPlaceholdersAndKeepsDefault() {
    // format fills the placeholders of the key in order, first with the scheme and then with the
    // bucket.
    ConfKey<List<String>> allow = ConfKeys.DATA_ENTRANCE_ALLOW_LIST.format("tos", "bkt");
    assertEquals("proton.metaserver.tos.bkt.data-cache.allowlist", allow.key());
    // The formatted key keeps the default of its template, which is a list holding only the root.
    assertEquals(List.of("/"), Conf.of().get(allow));
    assertEquals(List.of("/a"), Conf.of().set(allow.key(), "/a").get(allow));
  }

  @Test
  void prefixedKeysOverridePlainOnesOnlyWhenEnabled() {
    Map<String, String> props = new HashMap<>();
    props.put("fs.tos.endpoint", "plain");
    props.put("proton.conf.fs.tos.endpoint", "prefixed");
    ConfKey<String> endpoint = ConfKeys.ENDPOINT.format("tos");

    // Without the enable flag the plain key wins, even though a prefixed copy exists.
    assertEquals("plain", Conf.copyOf(props).get(endpoint));

    // The flag is given as upper-case TRUE, so boolean parsing ignores case here.
    props.put(ConfKeys.PREFIX_KEY_ENABLED.key(), "TRUE");
    Conf conf = Conf.copyOf(props);
    assertEquals("prefixed", conf.get(endpoint));
    // Once applied, the prefixed entry no longer appears in the map under its own name.
    assertTrue(!conf.unmodifiableMap().containsKey("proton.conf.fs.tos.endpoint"));
  }

  @Test
  void getOrFallsBackOnlyWhenMainKeyIsAbsent() {
    ConfKey<String> main = ConfKeys.OBJECT_BUCKET_ACCESS_KEY_ID.format("tos", "bkt");
    ConfKey<String> other = ConfKeys.OBJECT_ACCESS_KEY_ID.format("tos");
    Conf conf = Conf.of().set(other.key(), "shared");
    // The bucket key is absent, so the per-scheme key is used; once the bucket key is set, it
    // takes precedence.
    assertEquals("shared", conf.getOr(main, other));
    conf.set(main.key(), "own");
    assertEquals("own", conf.getOr(main, other));
  }
}
