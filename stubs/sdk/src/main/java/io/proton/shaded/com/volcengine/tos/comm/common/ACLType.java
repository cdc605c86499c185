// Stand-in for the TOS SDK enum of the canned ACL of an object, holding the constants that
// TypeConverter maps wire strings to.
package io.proton.shaded.com.volcengine.tos.comm.common;

/**
 * Unlike the SDK enum, these constants carry no wire string.
 */
public enum ACLType {
    ACL_PRIVATE,
    ACL_PUBLIC_READ,
    ACL_PUBLIC_READ_WRITE,
    ACL_AUTHENTICATED_READ,
    ACL_BUCKET_OWNER_READ,
    ACL_BUCKET_OWNER_FULL_CONTROL,
    ACL_LOG_DELIVERY_WRITE,
    ACL_BUCKET_OWNER_ENTRUSTED,
    ACL_DEFAULT,
    ACL_UNKNOWN,
}
