package io.proton.common.object;

/**
 * Nine fixed constants, INVALID_KEY through BUCKET_ERROR, with no fields or behavior.
 */
public enum ErrCode {
  INVALID_KEY,
  ALREADY_EXIST,
  NOT_FOUND,
  NOT_APPENDABLE,
  NOT_TRUNCATABLE,
  UN_RESTORED_OBJECT,
  DIR_NOT_EMPTY,
  OBJECT_ERROR,
  BUCKET_ERROR,
  ;
}
