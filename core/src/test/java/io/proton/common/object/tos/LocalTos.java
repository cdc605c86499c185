package io.proton.common.object.tos;

import io.proton.common.conf.Conf;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.object.request.PutRequest;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.volcengine.tos.internal.util.CrcUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Builds TOS clients on the SDK stand-in's store in a temp directory, for tests. */
final class LocalTos {
    private LocalTos() {
    }

    /** Settings of a store in root, with static keys and no bucket tagging. */
    static Conf conf(Path root) {
        return Conf.of()
                .set("fs.tos.endpoint", root.toString())
                .set("fs.tos.access-key-id", "ak")
                .set("fs.tos.secret-access-key", "sk")
                .set("fs.tos.credentials.provider", "io.proton.common.object.auth.SimpleCredentialsProvider")
                .set("fs.tos.bucket.tag.enable", "false")
                .set("fs.tos.request.max.retry.times", "1");
    }

    /** Makes the bucket directory (a directory bucket when asked) and a TOS on it. */
    static TOS open(Path root, String bucket, boolean directory, Conf conf) {
        try {
            Files.createDirectories(root.resolve(bucket));
            if (directory) {
                // This marker file makes the bucket a directory bucket.
                Files.writeString(root.resolve(bucket).resolve("bucket.properties"), "directory=true\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TOS tos = new TOS();
        tos.initialize(conf, bucket, "tos");
        return tos;
    }

    /** CRC-64/ECMA of the text, as the unsigned decimal text TOS checksums keep. */
    static byte[] crc64(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Unsigned, because a CRC-64 can exceed Long.MAX_VALUE and signed text would be negative.
        return Bytes.toBytes(Long.toUnsignedString(CrcUtils.crc64(0, b, 0, b.length)));
    }

    static InputStreamProvider bytes(String s) {
        return () -> new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] put(TOS tos, String key, String content) throws IOException {
        // The length is the char count, which equals the UTF-8 byte count only for ASCII content.
        return tos.put(PutRequest.builder().key(key).streamProvider(bytes(content))
                .contentLength(content.length()).build());
    }

    static String read(TOS tos, String key, byte[] checksum) throws IOException {
        // Heads first for the size, then reads the whole range checked against the checksum.
        long size = tos.head(key).size();
        try (var in = tos.get(key, 0, size).verifiedStream(checksum)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
