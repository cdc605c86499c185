// Stand-in for the cloud OpenAPI SDK's STS AssumeRole response: the JSON answer's "Result" with
// the temporary "Credentials" of the assumed role; other fields are ignored.
package io.proton.shaded.com.volcengine.model.response;

import io.proton.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssumeRoleResponse {
    @JsonProperty("Result")
    private Result result;

    public Result getResult() {
        return result;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        @JsonProperty("Credentials")
        private Credentials credentials;

        public Credentials getCredentials() {
            return credentials;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Credentials {
        @JsonProperty("AccessKeyId")
        private String accessKeyId;
        @JsonProperty("SecretAccessKey")
        private String secretAccessKey;
        @JsonProperty("SessionToken")
        private String sessionToken;
        /** An ISO-8601 time with an offset, such as "2024-01-01T08:00:00+08:00". */
        @JsonProperty("ExpiredTime")
        private String expiredTime;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getSecretAccessKey() {
            return secretAccessKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public String getExpiredTime() {
            return expiredTime;
        }
    }
}
