package io.proton.common.object.tos.auth;

/**
 * Please use {@link io.proton.common.object.auth.DefaultCredentialsProviderChain} instead of this class.
 */
@Deprecated
public class DefaultCredentialsProviderChain extends io.proton.common.object.auth.DefaultCredentialsProviderChain {
}
