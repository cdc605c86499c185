package io.proton.common.object;

import java.io.IOException;
import java.io.InputStream;

/** Get Object output */
public interface GetObjectOutput<T> {
  /**
   * Get the actual output for this GetObject operation.
   */
  T output();

  /**
   * Get checksum of the response content.
   */
  byte[] checksum();

  /**
   * Open the verified content stream.
   *
   * @param expectedChecksum expected checksum
   * @return verified content stream.
   */
  InputStream verifiedContent(byte[] expectedChecksum) throws IOException;

  /**
   * Force close this {@link GetObjectOutput}. DO NOT Invoke this method, unless you
   * know what you are doing.
   */
  void forceClose() throws IOException;
}
