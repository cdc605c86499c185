/*
 * Holds string-to-string settings and reads or writes them through typed ConfKey objects, whose
 * readValue does the parsing. Every factory goes through the private constructor, which may first
 * rewrite prefixed keys in the given map. of(Map) keeps the caller's map, so edits on either side
 * are visible to the other. copyOf and copy build a fresh ConcurrentHashMap instead.
 */
package io.proton.common.conf;

import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Conf {
  public static final String CONF_KEY_PREFIX = "proton.conf.";
  private final Map<String, String> props;

  private Conf(Map<String, String> props) {
    Preconditions.checkNotNull(props, "Properties cannot be null.");
    this.props = props;

    String prefixEnabled = props.get(ConfKeys.PREFIX_KEY_ENABLED.key());
    // Rewriting runs only when the flag is a case-insensitive "true"; if it is absent or has any
    // other value, keys stay untouched.
    if (prefixEnabled != null && prefixEnabled.equalsIgnoreCase("true")) {
      Map<String, String> prefixProps = new HashMap<>();
      Iterator<Map.Entry<String, String>> iter = props.entrySet().iterator();
      // Each prefixed entry is removed in place through the iterator and its stripped form is
      // collected, so proton.conf.fs.a=1 alongside fs.a=2 ends as fs.a=1.
      while (iter.hasNext()) {
        Map.Entry<String, String> kv = iter.next();
        String key = kv.getKey();
        String value = kv.getValue();
        if (key.startsWith(CONF_KEY_PREFIX)) {
          prefixProps.put(key.substring(CONF_KEY_PREFIX.length()), value);
          iter.remove();
        }
      }
      // overwrite original value.
      this.props.putAll(prefixProps);
    }
  }

  public static Conf of() {
    return new Conf(Maps.newConcurrentMap());
  }

  public static <T> Conf of(ConfKey<T> key, T value) {
    return of().set(key, value);
  }

  public static Conf of(Map<String, String> props) {
    return new Conf(props);
  }

  public static Conf copyOf(Map<String, String> props) {
    return new Conf(copyMap(props));
  }

  public static Conf copyOf(Iterable<Map.Entry<String, String>> conf) {
    ConcurrentMap<String, String> map = Maps.newConcurrentMap();
    // A later duplicate key overwrites an earlier one, and a null key or value makes
    // ConcurrentHashMap throw NullPointerException.
    conf.forEach(item -> map.put(item.getKey(), item.getValue()));
    return new Conf(map);
  }

  public Conf copy() {
    return copyOf(props);
  }

  /**
   * The result reflects later changes to this Conf, but its set throws
   * UnsupportedOperationException.
   */
  public Conf unmodifiableConf() {
    return of(unmodifiableMap());
  }

  public <T> Conf set(String key, T value) {
    props.put(key, String.valueOf(value));
    return this;
  }

  public <T> Conf set(ConfKey<T> key, T value) {
    // A list such as [a, b] is stored as "a,b"; any other value goes through String.valueOf.
    if (value instanceof List) {
      return set(key.key(), Joiner.on(",").join((List<?>) value));
    }
    return set(key.key(), String.valueOf(value));
  }

  @SafeVarargs
  public final <T> Conf set(ConfKey<List<T>> key, T... values) {
    return set(key.key(), Joiner.on(",").join(values));
  }

  public <T> T get(ConfKey<T> key) {
    return key.readValue(props);
  }

  /**
   * Read the value of key, if key is not absent<br>
   * else read the value of other.<br>
   *
   * @param key   main property key
   * @param other the other property key
   * @param <T>   the data type
   * @return the main key value or other key value
   */
  public <T> T getOr(ConfKey<T> key, ConfKey<T> other) {
    // The choice depends on whether the raw key is present, not on its parsed value, so a set key
    // wins even when other is set too.
    if (props.containsKey(key.key())) {
      return get(key);
    }
    return get(other);
  }

  public Map<String, String> unmodifiableMap() {
    return Collections.unmodifiableMap(props);
  }

  private static Map<String, String> copyMap(Map<String, String> props) {
    return new ConcurrentHashMap<>(props);
  }
}
