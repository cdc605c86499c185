package io.proton.common.util;

import io.proton.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import io.proton.shaded.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One shared, thread-safe JSON mapper. Unknown properties are ignored so newer replies still
 * parse.
 */
public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    /**
     * Every caller shares this one instance, so changing its settings changes parsing for all of
     * them.
     */
    public static ObjectMapper defaultMapper() {
        return MAPPER;
    }
}
