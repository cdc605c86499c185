package io.proton.common.util;

import io.proton.shaded.com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;

/**
 * Reads one class from JSON through the shared mapper; the reader is bound to the class once and
 * is thread-safe.
 */
public class JsonCodec<T> {
    private final ObjectReader reader;

    public JsonCodec(Class<T> clazz) {
        this.reader = JsonUtils.defaultMapper().readerFor(clazz);
    }

    /**
     * Throws IOException when the bytes are not valid JSON for the class. Unknown fields are
     * ignored.
     */
    public T fromBytes(byte[] data) throws IOException {
        return reader.readValue(data);
    }
}
