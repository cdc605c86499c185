package io.proton.common.object.tos.auth;

/**
 * Please use {@link io.proton.common.object.auth.FileCredentialsProvider} instead of this class.
 */
@Deprecated
public class FileCredentialsProvider extends io.proton.common.object.auth.FileCredentialsProvider {
}
