package io.proton.common.object.tos.token;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.util.JsonUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each role's token as a JSON file under fs.tos.instance.credential.token-cache-dir, so the
 * providers of every process on the host share one token instead of each asking the metadata
 * service. A file is replaced by an atomic move, so readers never see half a token.
 */
public class DiskTokenCache extends TokenCache {
    private static final Logger LOG = LoggerFactory.getLogger(DiskTokenCache.class);
    private final Path dir;

    public DiskTokenCache(Conf conf) {
        super(conf);
        this.dir = Paths.get(conf.get(InternalConfKeys.TOKEN_CACHE_DIR));
    }

    @Override
    public AssumeToken get(String key, Loader<String, AssumeToken> loader) {
        // URL-encoding keeps every role in one file directly under dir: "a/b" becomes "a%2Fb", not
        // a subdirectory.
        Path file = dir.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8));
        // Serialises the threads of this process; other processes at worst fetch one token more.
        synchronized (DiskTokenCache.class) {
            AssumeToken token = read(file);
            if (usable(token)) {
                return token;
            }
            token = loader.load(key);
            write(file, token);
            return token;
        }
    }

    private AssumeToken read(Path file) {
        // A missing file is a cache miss.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return JsonUtils.defaultMapper().readValue(Files.readAllBytes(file), AssumeToken.class);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Ignore the unreadable token cache file {}", file, e);
            return null;
        }
    }

    private void write(Path file, AssumeToken token) {
        Path tmp = null;
        try {
            Files.createDirectories(dir);
            // The temp file sits in the same directory, so the move below stays on one file
            // system, which ATOMIC_MOVE needs.
            tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
            try {
                // Only the owner may read the keys.
                Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException e) {
                LOG.debug("No POSIX permissions for {}", tmp);
            }
            Files.write(tmp, JsonUtils.defaultMapper().writeValueAsBytes(token));
            // A file system without atomic moves throws an IOException here; it is handled below
            // like any other write failure.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The token is still good for this caller; the next one fetches again.
            LOG.warn("Failed to write the token cache file {}", file, e);
            if (tmp != null) {
                // Removes the temp file, so failed writes leave nothing behind in the cache dir.
                tmp.toFile().delete();
            }
        }
    }
}
