/*
 * Models the JSON envelope that the tagging API returns: request metadata plus a tag result. The
 * shared codec deserializes it from raw bytes. Each class ignores unknown JSON properties, so
 * extra fields in a response do not break parsing. Callers detect a failed call through
 * ResponseMetadata.getError.
 */
package io.proton.tos.tag;

import io.proton.common.util.JsonCodec;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TagResponse {
  /**
   * The codec is created once per class and shared by every deserialize call.
   */
  private static final JsonCodec<TagResponse> CODEC = new JsonCodec<>(TagResponse.class);

  @JsonProperty("ResponseMetadata")
  private ResponseMetadata responseMetadata;

  @JsonProperty("Result")
  private BucketTag result;

  public TagResponse() {}

  public ResponseMetadata getResponseMetadata() {
    return responseMetadata;
  }

  public BucketTag getResult() {
    return result;
  }

  public void setResponseMetadata(ResponseMetadata responseMetadata) {
    this.responseMetadata = responseMetadata;
  }

  public void setResult(BucketTag result) {
    this.result = result;
  }

  /**
   * Malformed JSON surfaces as an IOException from the codec.
   */
  public static TagResponse deserialize(byte[] data) throws IOException {
    return CODEC.fromBytes(data);
  }

  // Response metadata.
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ResponseMetadata {
    @JsonProperty("RequestId")
    private String requestId;

    @JsonProperty("Action")
    private String action;

    @JsonProperty("Version")
    private String version;

    @JsonProperty("Service")
    private String service;

    @JsonProperty("Region")
    private String region;

    /**
     * This stays null when the response has no "Error" object, which is how a successful call is
     * distinguished.
     */
    @JsonProperty("Error")
    private ApiError error;

    /**
     * The field is a primitive, so an absent "Deprecated" property reads as false.
     */
    @JsonProperty("Deprecated")
    private boolean deprecated;

    public String getRequestId() {
      return requestId;
    }

    public ApiError getError() {
      return error;
    }
  }

  // Response errors.
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ApiError {
    /**
     * The field is boxed, so a missing "Status" stays null rather than becoming zero.
     */
    @JsonProperty("Status")
    private Integer status;

    @JsonProperty("Code")
    private String code;

    @JsonProperty("BizCode")
    private String bizCode;

    @JsonProperty("ProviderCode")
    private String providerCode;

    @JsonProperty("Message")
    private String message;
  }
}
