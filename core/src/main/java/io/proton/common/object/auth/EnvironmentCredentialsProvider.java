/*
 * Builds credentials from environment variables whose names combine the uppercased scheme with a
 * suffix, trying a primary name and then a fallback. The key id and secret must be present, while
 * the session token may be missing. The credential's expiry is Long.MAX_VALUE, so the base class
 * cache builds it once.
 */
package io.proton.common.object.auth;

import io.proton.common.util.ParseUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

public class EnvironmentCredentialsProvider extends AbstractCredentialsProvider {

    public static final String NAME = EnvironmentCredentialsProvider.class.getName();

    public static final String ACCESS_KEY_ID_SUFFIX = "ACCESS_KEY_ID";
    public static final String ACCESS_KEY_SUFFIX = "ACCESS_KEY";
    public static final String SECRET_ACCESS_KEY_SUFFIX = "SECRET_ACCESS_KEY";
    public static final String SECRET_KEY_SUFFIX = "SECRET_KEY";
    public static final String SESSION_TOKEN_SUFFIX = "SESSION_TOKEN";
    public static final String SECURITY_TOKEN_SUFFIX = "SECURITY_TOKEN";

    @Override
    protected ExpirableCredential createCredential() {
        return new ExpirableCredential(
                lookup(scheme(), ACCESS_KEY_ID_SUFFIX, ACCESS_KEY_SUFFIX, false),
                lookup(scheme(), SECRET_ACCESS_KEY_SUFFIX, SECRET_KEY_SUFFIX, false),
                lookup(scheme(), SESSION_TOKEN_SUFFIX, SECURITY_TOKEN_SUFFIX, true),
                Long.MAX_VALUE
        );
    }


    /**
     * Lookup the environment variable for the key, if not found, lookup the fallback key.
     * If the value is not found and `acceptBlank` is false, throw an exception.
     */
    public static String lookup(String scheme, String key, String fallbackKey, boolean acceptBlank) {
        // Example: scheme "abc" and key ACCESS_KEY_ID read ABC_ACCESS_KEY_ID first, then
        // ABC_ACCESS_KEY.
        String upperScheme = scheme.toUpperCase();
        String keyVar = String.format("%s_%s", upperScheme, key);
        String fallbackKeyVar = String.format("%s_%s", upperScheme, fallbackKey);
        String v = ParseUtils.envAsString(keyVar);
        // A value that is empty or only whitespace counts as unset, so the fallback is tried.
        if (StringUtils.isBlank(v)) {
            v = ParseUtils.envAsString(fallbackKeyVar);
        }

        // With acceptBlank true the result may be blank or null. Otherwise an
        // IllegalStateException names both variables.
        if (!acceptBlank) {
            Preconditions.checkState(
                    StringUtils.isNotBlank(v),
                    "%s or %s is not set", keyVar, fallbackKeyVar
            );
        }

        return v;
    }
}
