/*
 * Checks the file credentials provider that ProviderFactory builds from a Conf. Each test writes
 * an XML configuration file holding an access key and a secret into a fresh temp directory, then
 * reads keys through expirableCredential. write() and provider() share one file path. The refresh
 * interval is 200 ms, so tests sleep 250 ms to cross it. The cases cover caching between rereads,
 * keeping the last good keys when a reread fails, retrying the first read, and provider names that
 * resolve to classes of exactly that name.
 */
package io.proton.common.object.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.proton.common.conf.Conf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCredentialsProviderTest {
    /**
     * JUnit makes a new directory for each test, so a credentials file never carries over from one
     * test to the next.
     */
    @TempDir
    Path dir;

    private Path file() {
        return dir.resolve("cred.xml");
    }

    /**
     * Replaces the whole file each time. Only the access key varies, and the secret stays "sk", so
     * tests tell file versions apart by the access key alone.
     */
    private void write(String ak) throws IOException {
        Files.writeString(file(), "<configuration><property><name>fs.tos.access-key-id</name><value>" + ak
            + "</value></property><property><name>fs.tos.secret-access-key</name><value>sk</value></property>"
            + "</configuration>");
    }

    /**
     * retryMillis is the longest time the first read keeps retrying. With 0, a missing file fails
     * the first read at once, as the retry test shows.
     */
    private AbstractCredentialsProvider provider(String name, long retryMillis) {
        Conf conf = Conf.of()
            .set("fs.tos.credentials.provider", name)
            .set("fs.tos.credentials.file.path", file().toString())
            .set("fs.tos.credentials.file.refresh.interval", 200)
            .set("fs.tos.credentials.file.refresh.max-retry-duration", retryMillis)
            .set("fs.tos.access-key-id", "ak")
            .set("fs.tos.secret-access-key", "sk")
            .set("fs.tos.sidecar.bucket.regex-pattern", "no-match");
        // The scheme "tos" matches the fs.tos. keys set above, and "b" is the bucket. The sidecar
        // pattern set above does not match "b".
        return ProviderFactory.createProvider(conf, "b", "tos");
    }

    @Test
    void readsFileAndRereadsAfterInterval() throws Exception {
        write("ak1");
        AbstractCredentialsProvider p = provider(FileCredentialsProvider.NAME, 0);
        // The first call reads the file.
        assertEquals("ak1", p.expirableCredential().accessKeyId());
        write("ak2");
        // The file has changed, but the 200 ms interval has not passed, so the cached ak1 is still
        // returned.
        assertEquals("ak1", p.expirableCredential().accessKeyId());
        // 250 ms is more than the 200 ms refresh interval, so the next call reads the file again.
        Thread.sleep(250);
        assertEquals("ak2", p.expirableCredential().accessKeyId());
    }

    @Test
    void keepsLastCredentialsWhenRereadFails() throws Exception {
        write("ak1");
        AbstractCredentialsProvider p = provider(FileCredentialsProvider.NAME, 0);
        p.expirableCredential();
        // Unclosed XML that cannot be parsed. The reread fails, and the previous keys must
        // survive.
        Files.writeString(file(), "<configuration><property>");
        Thread.sleep(250);
        assertEquals("ak1", p.expirableCredential().accessKeyId());
        // A file that has disappeared is handled the same way as a broken one: ak1 stays.
        Files.delete(file());
        Thread.sleep(250);
        assertEquals("ak1", p.expirableCredential().accessKeyId());
    }

    @Test
    void retriesFirstReadUpToRetryDuration() throws Exception {
        // The provider builds even though no file exists yet. The failure comes only on the first
        // expirableCredential, as an IllegalStateException, because the retry duration is 0.
        assertThrows(IllegalStateException.class, () -> provider(FileCredentialsProvider.NAME, 0).expirableCredential());
        // Creates the file 300 ms after the start, well inside the 5000 ms retry window of the
        // provider below.
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(300);
                write("late");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        // The first read keeps retrying until the writer's file appears, then returns its key.
        assertEquals("late", provider(FileCredentialsProvider.NAME, 5000).expirableCredential().accessKeyId());
        // Waits for the writer so that it has finished before the test ends.
        writer.join();
    }

    @Test
    void deprecatedProviderNamesWork() throws Exception {
        write("ak");
        // For each of these names, the factory must return a class with that exact name, and that
        // class must still read the keys from the file.
        for (String name : new String[]{
            "io.eas.common.object.tos.auth.SimpleCredentialsProvider",
            "io.eas.common.object.tos.auth.DefaultCredentialsProviderChain",
            "io.proton.common.object.tos.auth.SimpleCredentialsProvider",
            "io.proton.common.object.tos.auth.FileCredentialsProvider",
            "io.proton.common.object.tos.auth.DefaultCredentialsProviderChain"}) {
            AbstractCredentialsProvider p = provider(name, 0);
            assertEquals(name, p.getClass().getName());
            // The name is passed as the message, so a failure shows which entry broke.
            assertEquals("ak", p.expirableCredential().accessKeyId(), name);
        }
        // For these names only the class is checked. No credentials are fetched.
        for (String name : new String[]{
            "io.eas.common.object.tos.auth.EmrSidecarCredentialProvider",
            "io.proton.common.object.tos.auth.EmrSidecarCredentialProvider",
            "io.proton.common.object.tos.auth.EnvironmentCredentialsProvider",
            "io.proton.common.object.tos.auth.IAMInstanceCredentialsProvider"}) {
            assertEquals(name, provider(name, 0).getClass().getName());
        }
    }
}
