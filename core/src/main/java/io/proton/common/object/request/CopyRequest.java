/*
 * Immutable request to copy the object at src to dst, with an optional storage class for the
 * destination. Instances are only created through Builder. build validates in the constructor that
 * src and dst are non-empty, so a bad request fails when it is built rather than when it is used.
 */
package io.proton.common.object.request;

import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

public class CopyRequest {
  private final String src;
  private final String dst;
  /**
   * Not validated; stays null unless the builder sets it.
   */
  private final String dstStorageClass;

  private CopyRequest(String src, String dst, String dstStorageClass) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(src), "src cannot be null or empty");
    Preconditions.checkArgument(StringUtils.isNotEmpty(dst), "dst cannot be null or empty");
    this.src = src;
    this.dst = dst;
    this.dstStorageClass = dstStorageClass;
  }

  public String src() {
    return src;
  }

  public String dst() {
    return dst;
  }

  public String dstStorageClass() {
    return dstStorageClass;
  }

  public static CopyRequest.Builder builder() {
    return new CopyRequest.Builder();
  }

  public static class Builder {
    private String src;
    private String dst;
    private String dstStorageClass;

    public Builder src(String src) {
      this.src = src;
      return this;
    }

    public Builder dst(String dst) {
      this.dst = dst;
      return this;
    }

    public Builder dstStorageClass(String dstStorageClass) {
      this.dstStorageClass = dstStorageClass;
      return this;
    }

    /**
     * Throws IllegalArgumentException if src or dst was never set or is empty.
     */
    public CopyRequest build() {
      return new CopyRequest(src, dst, dstStorageClass);
    }
  }
}
