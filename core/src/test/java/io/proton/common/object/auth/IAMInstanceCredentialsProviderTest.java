/*
 * Checks the instance-role provider against a LoopbackServer that plays the metadata service. The
 * endpoint is the server URL plus "/meta/", and the provider sends a GET to that endpoint followed
 * by the role. By default, tokens are cached in token-cache-dir in a file named after the role. A
 * second provider then reuses that file, even for another bucket, without a new request. With
 * MemTokenCache nothing is written to disk, and a token close to expiry triggers a new fetch. A
 * provider built for the s3 scheme fails before it contacts the service.
 */
package io.proton.common.object.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.object.tos.token.MemTokenCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IAMInstanceCredentialsProviderTest {
    /**
     * A random role per test instance gives each test its own cache file name and its own
     * in-memory cache entry. The memory cache outlives a single provider.
     */
    private final String role = "role-" + UUID.randomUUID();
    @TempDir
    Path dir;

    private Conf conf(LoopbackServer meta) {
        return Conf.of()
            .set("fs.tos.credentials.provider", IAMInstanceCredentialsProvider.class.getName())
            .set("fs.tos.instance.metaservice.endpoint", meta.url() + "/meta/")
            .set("fs.tos.instance.role", role)
            .set("fs.tos.instance.credential.token-cache-dir", dir.toString());
    }

    @Test
    void tokenOfInstanceRoleSharedOnDiskBetweenProviders() throws Exception {
        // One queued answer, so every request gets the same 200 response with an access key of ak1
        // that lives an hour.
        try (LoopbackServer meta = new LoopbackServer(200, LoopbackServer.keys("ak1", 3600))) {
            Conf conf = conf(meta);
            assertEquals("ak1", ProviderFactory.createProvider(conf, "b", "tos").expirableCredential().accessKeyId());
            // A second provider for another bucket gets ak1 from the disk cache. The request count
            // of 1 below proves that.
            assertEquals("ak1", ProviderFactory.createProvider(conf, "c", "tos").expirableCredential().accessKeyId());
            assertEquals(1, meta.requests.size());
            assertEquals("GET /meta/" + role, meta.requests.get(0));
            // The cache file is named after the role and holds the token's JSON.
            assertTrue(Files.readString(dir.resolve(role)).contains("ak1"));
        }
    }

    @Test
    void memoryCacheAndNewTokenWhenExpired() throws Exception {
        // The first token lives 30s, inside the 60s margin, so it counts as expired at once.
        try (LoopbackServer meta = new LoopbackServer(200, LoopbackServer.keys("old", 30),
            200, LoopbackServer.keys("new", 3600))) {
            // Switching to the memory cache keeps tokens out of the directory, which the last
            // assertion checks.
            Conf conf = conf(meta).set("fs.tos.instance.credential.token-cache-impl", MemTokenCache.class.getName());
            AbstractCredentialsProvider p = ProviderFactory.createProvider(conf, "b", "tos");
            // The first call still returns the token it just fetched, even though that token
            // already counts as expired.
            assertEquals("old", p.expirableCredential().accessKeyId());
            // The next call finds the cached token expired and fetches the second queued answer.
            assertEquals("new", p.expirableCredential().accessKeyId());
            // A new provider takes "new" from the shared memory cache, so the request count stays
            // at 2.
            assertEquals("new", ProviderFactory.createProvider(conf, "b", "tos").expirableCredential().accessKeyId());
            assertEquals(2, meta.requests.size());
            assertTrue(Files.notExists(dir.resolve(role)));
        }
    }

    @Test
    void onlyTosScheme() throws Exception {
        try (LoopbackServer meta = new LoopbackServer(200, LoopbackServer.keys("ak1", 3600))) {
            // Registers the provider under the fs.s3. key so that the factory builds it for the s3
            // scheme.
            Conf conf = conf(meta).set("fs.s3.credentials.provider", IAMInstanceCredentialsProvider.class.getName());
            AbstractCredentialsProvider p = ProviderFactory.createProvider(conf, "b", "s3");
            // Construction succeeds. Asking for credentials is what throws
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, p::expirableCredential);
            // The scheme is rejected before any request reaches the metadata service.
            assertTrue(meta.requests.isEmpty());
        }
    }
}
