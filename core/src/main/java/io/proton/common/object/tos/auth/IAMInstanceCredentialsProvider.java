package io.proton.common.object.tos.auth;

/**
 * Please use {@link io.proton.common.object.auth.IAMInstanceCredentialsProvider} instead of this class.
 */
@Deprecated
public class IAMInstanceCredentialsProvider extends io.proton.common.object.auth.IAMInstanceCredentialsProvider {
}
