package io.proton.common.conf;

import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Splitter;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A typed configuration key: its name, default, doc and the version it came in. Values are kept
 * as strings and parsed by the key each time they are read, so one map serves every type.
 *
 * @param <T> the type a value is parsed to
 */
public class ConfKey<T> {
  /**
   * Trims each piece and drops empty ones, so " a, ,b," gives [a, b] and a blank value gives an
   * empty list.
   */
  private static final Splitter LIST_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

  private final String key;
  private final T defaultValue;
  private final String doc;
  private final String version;
  private final Function<String, T> parser;

  /**
   * Keys come from the Builder, which rejects an empty name.
   */
  ConfKey(String key, T defaultValue, String doc, String version, Function<String, T> parser) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.doc = doc;
    this.version = version;
    this.parser = parser;
  }

  public static Builder<Boolean> booleanType() {
    // Strict: only "true" or "false", ignoring case and outer spaces; "yes" or "1" throw.
    return new Builder<>(ConfKey::parseBoolean);
  }

  public static Builder<Integer> intType() {
    // Outer spaces are trimmed. A number out of int range throws NumberFormatException, which
    // parse reports with the key name.
    return new Builder<>(v -> Integer.parseInt(v.trim()));
  }

  public static Builder<Long> longType() {
    return new Builder<>(v -> Long.parseLong(v.trim()));
  }

  public static Builder<Double> doubleType() {
    // Double.parseDouble also accepts "NaN" and "Infinity", so those read without error.
    return new Builder<>(v -> Double.parseDouble(v.trim()));
  }

  public static Builder<String> stringType() {
    // The value is kept exactly as written, outer spaces included.
    return new Builder<>(Function.identity());
  }

  /**
   * Comma separated values; each is trimmed and empty ones are dropped, so " a, ,b," is [a, b].
   */
  public static Builder<List<String>> listType() {
    return new Builder<>(ConfKey::parseList);
  }

  public String key() {
    return key;
  }

  public T defaultValue() {
    return defaultValue;
  }

  public String doc() {
    return doc;
  }

  public String version() {
    return version;
  }

  /**
   * Parses the value of this key in props (a map of strings, e.g. a Conf's map or Properties), or
   * returns the default when the key is absent.
   *
   * @throws IllegalArgumentException if the value cannot be parsed to this key's type
   */
  public T readValue(Map<?, ?> props) {
    // An absent key and a key mapped to null both give the default. Other values are turned into
    // text first, e.g. the Integer 5 becomes "5".
    Object value = props.get(key);
    if (value == null) {
      return defaultValue;
    }
    return parse(String.valueOf(value));
  }

  /**
   * Only IllegalArgumentException gets the key and value added to its message; other runtime
   * exceptions pass through unchanged.
   */
  T parse(String value) {
    try {
      return parser.apply(value);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(
          String.format("Invalid value '%s' of key %s: %s", value, key, e.getMessage()), e);
    }
  }

  Function<String, T> parser() {
    return parser;
  }

  @Override
  public String toString() {
    return key;
  }

  private static Boolean parseBoolean(String value) {
    // E.g. " TRUE " gives true and "False" gives false.
    String v = value.trim();
    if (v.equalsIgnoreCase("true")) {
      return true;
    }
    if (v.equalsIgnoreCase("false")) {
      return false;
    }
    throw new IllegalArgumentException("not a boolean");
  }

  private static List<String> parseList(String value) {
    return LIST_SPLITTER.splitToList(value);
  }

  public static class Builder<T> {
    private final Function<String, T> parser;
    private String key;
    private T defaultValue;
    private String doc;
    private String version;

    Builder(Function<String, T> parser) {
      this.parser = parser;
    }

    public Builder<T> key(String key) {
      this.key = key;
      return this;
    }

    public Builder<T> defaultValue(T defaultValue) {
      this.defaultValue = defaultValue;
      return this;
    }

    public Builder<T> doc(String doc) {
      this.doc = doc;
      return this;
    }

    public Builder<T> version(String version) {
      this.version = version;
      return this;
    }

    public ConfKey<T> build() {
      // Only the name is required; default, doc and version may stay null.
      Preconditions.checkArgument(key != null && !key.isEmpty(), "Key cannot be empty");
      return new ConfKey<>(key, defaultValue, doc, version, parser);
    }
  }
}
