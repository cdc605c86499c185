/*
 * Immutable upload request giving the object key, a provider of the content stream, the content
 * length, an overwrite flag and an optional storage class. Builder collects the values, and build
 * passes them to the private constructor, which rejects a null key, a null stream provider or a
 * negative length. Because the builder's length starts at -1, any request built without an
 * explicit content length is rejected.
 */
package io.proton.common.object.request;

import io.proton.common.object.InputStreamProvider;
import io.proton.shaded.com.google.common.base.Preconditions;

public class PutRequest {
  private final String key;
  private final InputStreamProvider streamProvider;
  private final long contentLength;
  private final boolean overwrite;
  private final String storageClass;

  private PutRequest(String key, InputStreamProvider streamProvider, long contentLength,
                     boolean overwrite, String storageClass) {
    Preconditions.checkNotNull(key, "key can't be null");
    Preconditions.checkNotNull(streamProvider, "stream provider can't be null");
    // 0 passes this check, so an empty object can be uploaded.
    Preconditions.checkArgument(contentLength >= 0, "content length must be a positive number");

    this.key = key;
    this.streamProvider = streamProvider;
    this.contentLength = contentLength;
    this.overwrite = overwrite;
    this.storageClass = storageClass;
  }

  public String key() {
    return key;
  }

  public InputStreamProvider streamProvider() {
    return streamProvider;
  }

  public long contentLength() {
    return contentLength;
  }

  public boolean overwrite() {
    return overwrite;
  }

  public String storageClass() {
    return storageClass;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String key;
    private InputStreamProvider streamProvider;
    /**
     * -1 makes build fail unless contentLength is set explicitly to a value of zero or more.
     */
    private long contentLength = -1;
    /**
     * Puts overwrite by default unless a caller sets this to false.
     */
    private boolean overwrite = true;
    /**
     * Optional; passed through as null when never set.
     */
    private String storageClass;

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    public Builder streamProvider(InputStreamProvider streamProvider) {
      this.streamProvider = streamProvider;
      return this;
    }

    public Builder contentLength(long contentLength) {
      this.contentLength = contentLength;
      return this;
    }

    public Builder overwrite(boolean overwrite) {
      this.overwrite = overwrite;
      return this;
    }

    public Builder storageClass(String storageClass) {
      this.storageClass = storageClass;
      return this;
    }

    /**
     * Throws NullPointerException for a missing key or stream provider, and
     * IllegalArgumentException for a negative length.
     */
    public PutRequest build() {
      return new PutRequest(key, streamProvider, contentLength, overwrite, storageClass);
    }
  }
}
