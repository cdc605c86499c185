package io.proton.common.object.tos.auth;

/**
 * Please use {@link io.proton.common.object.auth.EnvironmentCredentialsProvider} instead of this class.
 */
@Deprecated
public class EnvironmentCredentialsProvider extends io.proton.common.object.auth.EnvironmentCredentialsProvider {
}
