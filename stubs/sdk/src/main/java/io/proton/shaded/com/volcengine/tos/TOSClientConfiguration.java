// Stand-in for the TOS SDK's client settings: the endpoint (here the local directory that holds
// the stand-in store's buckets), the region, where credentials come from, and the user agent the
// client reports.
package io.proton.shaded.com.volcengine.tos;

import io.proton.shaded.com.volcengine.tos.auth.Credentials;

public class TOSClientConfiguration {
    private final String endpoint;
    private final Credentials credentials;
    private final String userAgent;

    private TOSClientConfiguration(Builder b) {
        this.endpoint = b.endpoint;
        this.credentials = b.credentials;
        this.userAgent = b.userAgent;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String endpoint;
        private String region;
        private Credentials credentials;
        private String userAgent;

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * The region is dropped by build(), and the configuration offers no getter for it, unlike
         * the SDK's.
         */
        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder credentials(Credentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public TOSClientConfiguration build() {
            return new TOSClientConfiguration(this);
        }
    }
}
