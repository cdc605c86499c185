package io.proton.common.object.tos.auth;

/**
 * Please use {@link io.proton.common.object.auth.SimpleCredentialsProvider} instead of this class.
 */
@Deprecated
public class SimpleCredentialsProvider extends io.proton.common.object.auth.SimpleCredentialsProvider {
}
