package io.proton.common.object;

import io.proton.common.object.exceptions.ObjectStorageException;

/**
 * Creates ranged reads that return up to limit bytes of the object at key, starting at offset;
 * storage failures surface as ObjectStorageException.
 */
public interface GetObjectFactory<T> {

  /**
   * Create an GetObjectOutput by obj key, offset and length.
   *
   * @param key obj key
   * @param offset offset to read from
   * @param limit limit to read
   * @return get object output
   */
  GetObjectOutput<T> create(String key, long offset, long limit) throws ObjectStorageException;
}
