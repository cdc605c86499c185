package io.proton.common.object.tos.token;

import io.proton.common.util.TimeUtils;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * Temporary credentials of a role as the metadata service answers them; the same JSON is what
 * DiskTokenCache keeps on disk.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssumeToken {
    /** Times come with an offset, such as "2024-01-01T08:00:00+08:00". */
    static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * Jackson fills these private fields through the JSON names. Unknown fields in the answer or
     * cache file are ignored.
     */
    @JsonProperty("AccessKeyId")
    private String accessKeyId;
    @JsonProperty("SecretAccessKey")
    private String secretAccessKey;
    @JsonProperty("SessionToken")
    private String sessionToken;
    @JsonProperty("ExpiredTime")
    private String expiredTime;
    @JsonProperty("CurrentTime")
    private String currentTime;

    public String accessKeyId() {
        return accessKeyId;
    }

    public String secretAccessKey() {
        return secretAccessKey;
    }

    public String sessionToken() {
        return sessionToken;
    }

    public String expiredTime() {
        return expiredTime;
    }

    public String currentTime() {
        return currentTime;
    }

    public long expireTimeMills() {
        return TimeUtils.convertToLong(expiredTime, TIME_PATTERN);
    }

    /**
     * True when the token has less than {@code marginMillis} left, or carries no usable expiry, so
     * a cache asks for a new one before the old one runs out.
     */
    boolean expiresWithin(long marginMillis) {
        try {
            // A null expiry counts as expiring. With a 60000 ms margin and expiry at T, the token
            // is refreshed from T - 60 s onward.
            return expiredTime == null || expireTimeMills() - marginMillis <= System.currentTimeMillis();
        } catch (RuntimeException e) {
            // An expiry that cannot be parsed also forces a reload rather than failing the caller.
            return true;
        }
    }

    @Override
    public String toString() {
        // Keys stay out of logs.
        return MoreObjects.toStringHelper(this)
            .add("accessKeyId", accessKeyId)
            .add("expiredTime", expiredTime)
            .add("currentTime", currentTime)
            .toString();
    }
}
