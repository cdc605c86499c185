package io.proton.common.conf;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.List;

/**
 * A key template with %s placeholders, such as fs.%s.endpoint, that becomes a {@link ConfKey}
 * once its placeholders are filled by {@link #format(Object...)}; the result keeps this
 * template's type, default, doc and version.
 *
 * @param <T> the type a value is parsed to
 */
public class DynConfKey<T> {
  /**
   * The template keeps the unfilled key, e.g. fs.%s.endpoint; format copies everything else from
   * it unchanged.
   */
  private final ConfKey<T> template;

  private DynConfKey(ConfKey<T> template) {
    this.template = template;
  }

  public static Builder<Boolean> booleanType() {
    return new Builder<>(ConfKey.booleanType());
  }

  public static Builder<Integer> intType() {
    return new Builder<>(ConfKey.intType());
  }

  public static Builder<Long> longType() {
    return new Builder<>(ConfKey.longType());
  }

  public static Builder<Double> doubleType() {
    return new Builder<>(ConfKey.doubleType());
  }

  public static Builder<String> stringType() {
    return new Builder<>(ConfKey.stringType());
  }

  public static Builder<List<String>> listType() {
    return new Builder<>(ConfKey.listType());
  }

  /**
   * Fills the placeholders in order, e.g. fs.%s.endpoint with "tos" gives fs.tos.endpoint.
   */
  public ConfKey<T> format(Object... args) {
    // String.format throws when there are fewer args than placeholders and ignores extra ones.
    // Each call builds a new ConfKey with the template's default, doc, version and parser.
    return new ConfKey<>(String.format(template.key(), args), template.defaultValue(),
        template.doc(), template.version(), template.parser());
  }

  /**
   * The template, with its placeholders.
   */
  public String key() {
    return template.key();
  }

  public T defaultValue() {
    return template.defaultValue();
  }

  public String doc() {
    return template.doc();
  }

  public String version() {
    return template.version();
  }

  @Override
  public String toString() {
    // Shows the unfilled template, placeholders included.
    return template.key();
  }

  public static class Builder<T> {
    private final ConfKey.Builder<T> builder;

    /**
     * Package-private, so a builder comes only from the typed factories above, and those fix T.
     */
    Builder(ConfKey.Builder<T> builder) {
      this.builder = builder;
    }

    public Builder<T> key(String key) {
      builder.key(key);
      return this;
    }

    public Builder<T> defaultValue(T defaultValue) {
      builder.defaultValue(defaultValue);
      return this;
    }

    public Builder<T> doc(String doc) {
      builder.doc(doc);
      return this;
    }

    public Builder<T> version(String version) {
      builder.version(version);
      return this;
    }

    public DynConfKey<T> build() {
      ConfKey<T> template = builder.build();
      // Only the presence of at least one %s is checked. A template such as a.%s.%s.b passes and
      // then needs two args in format.
      Preconditions.checkArgument(template.key().contains("%s"),
          "Key %s has no %%s placeholder", template.key());
      return new DynConfKey<>(template);
    }
  }
}
