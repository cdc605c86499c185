package io.proton.common.object;

/**
 * Four fixed constants, RENAME through OBJECT_META, with no fields or behavior.
 */
public enum Capability {
  RENAME,
  SYMLINK,
  CONTENT_SUMMARY,
  OBJECT_META,
  ;
}
