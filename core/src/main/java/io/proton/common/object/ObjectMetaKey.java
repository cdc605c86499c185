/*
 * Five fixed constants, SYMLINK through STORAGE_TYPE, with no fields or behavior.
 */
package io.proton.common.object;

public enum ObjectMetaKey {
  SYMLINK,
  DIR,
  APPENDABLE,
  CUSTOM_META,
  STORAGE_TYPE,
  ;
}
