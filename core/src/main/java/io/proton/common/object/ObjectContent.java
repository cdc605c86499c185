package io.proton.common.object;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

/**
 * A ranged read of an object that is sent only when its stream is asked for: the read goes
 * through the storage's {@link GetObjectFactory}, and the stream is handed out only if the
 * object's checksum still equals the one the caller saw, so content of a changed object is never
 * mixed with the old one.
 */
public class ObjectContent {
    private final String key;
    private final long offset;
    private final long limit;
    private final GetObjectFactory<?> factory;

    public ObjectContent(String key, long offset, long limit, GetObjectFactory<?> factory) {
        // Only offset and limit are checked; key and factory are taken as given. A limit of 0 is
        // allowed. Offset 100 with limit 50 reads bytes 100 to 149.
        Preconditions.checkArgument(offset >= 0, "offset must not be negative: %s", offset);
        Preconditions.checkArgument(limit >= 0, "limit must not be negative: %s", limit);
        this.key = key;
        this.offset = offset;
        this.limit = limit;
        this.factory = factory;
    }

    /**
     * Sends the read and returns its content.
     *
     * @param expectedChecksum the checksum the object must still have
     * @throws io.proton.common.object.exceptions.ChecksumMismatchException if it changed
     */
    public InputStream verifiedStream(byte[] expectedChecksum) throws IOException {
        // Every call sends a new read through the factory; nothing is cached between calls.
        return factory.create(key, offset, limit).verifiedContent(expectedChecksum);
    }

    public String key() {
        return key;
    }

    public long offset() {
        return offset;
    }
}
