/*
 * Tests the default credentials provider chain. Keys set in configuration are returned. With no
 * source of keys, both the provider and a shell listing fail. A separate FsShell process given
 * keys only through its environment can create a directory. The instance metadata endpoint always
 * points at a closed local port, and credential requests are limited to one try.
 */
package io.proton.common.object.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.fs.TosShellEnv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Credentials through the default provider chain of fs.tos.credentials.provider. */
class DefaultCredentialsProviderChainTest {
    /**
     * Nothing listens on port 1 of the loopback address, so an instance role lookup finds no
     * credentials.
     */
    private static final String NO_INSTANCE_ROLE = "http://127.0.0.1:1/";

    @TempDir
    Path dir;

    private static Conf conf() {
        return Conf.of()
                .set("fs.tos.instance.metaservice.endpoint", NO_INSTANCE_ROLE)
                .set("emr.credential.request.max.retry.times", 1);
    }

    @Test
    void fromConfiguration() {
        AbstractCredentialsProvider provider = ProviderFactory.createProvider(
                conf().set("fs.tos.access-key-id", "ak").set("fs.tos.secret-access-key", "sk"), "b", "tos");
        assertInstanceOf(DefaultCredentialsProviderChain.class, provider);
        assertEquals("ak", provider.expirableCredential().accessKeyId());
        assertEquals("sk", provider.expirableCredential().accessKeySecret());
    }

    @Test
    void refusedWhenNoneIsSet() throws Exception {
        AbstractCredentialsProvider provider = ProviderFactory.createProvider(conf(), "b", "tos");
        // With no configured keys and no reachable instance role, the chain has nothing to return
        // and fails with IllegalStateException.
        assertThrows(IllegalStateException.class, provider::expirableCredential);

        TosShellEnv env = new TosShellEnv(dir);
        // The keys of the shell environment are removed so the listing must rely on the chain, and
        // the nonzero exit code shows that it found nothing.
        env.conf.unset("fs.tos.access-key-id");
        env.conf.unset("fs.tos.secret-access-key");
        env.conf.set("fs.tos.instance.metaservice.endpoint", NO_INSTANCE_ROLE);
        env.conf.set("emr.credential.request.max.retry.times", "1");
        assertNotEquals(0, env.run(new ByteArrayOutputStream(), "-ls", "tos://bkt/"));
        env.close();
    }

    @Test
    void fromEnvironmentInFsShell() throws Exception {
        TosShellEnv env = new TosShellEnv(dir);
        // FsShell's main reads its settings from a core-site.xml on the class path.
        StringBuilder site = new StringBuilder("<configuration>");
        // Only the settings needed to reach the test bucket are copied into the site file; access
        // keys are left out so they must come from the environment.
        for (String key : new String[]{"fs.tos.impl", "fs.tos.endpoint", "proton.topology.lookup-addresses",
                "fs.tos.bucket.tag.enable"}) {
            site.append("<property><name>").append(key).append("</name><value>").append(env.conf.get(key))
                    .append("</value></property>");
        }
        Files.writeString(dir.resolve("core-site.xml"), site + "</configuration>");
        // The temporary directory goes first so the child process finds its core-site.xml. The
        // parent's class path follows, plus the loader URLs when the loader exposes them.
        StringBuilder cp = new StringBuilder(dir + File.pathSeparator + System.getProperty("java.class.path"));
        if (getClass().getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) getClass().getClassLoader()).getURLs()) {
                cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
            }
        }
        // FsShell takes -D as a generic option before the command, so the child also uses the
        // closed instance endpoint.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", cp.toString(), "org.apache.hadoop.fs.FsShell",
                "-Dfs.tos.instance.metaservice.endpoint=" + NO_INSTANCE_ROLE, "-mkdir", "tos://bkt/d")
                .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
        // These keys are given only through environment variables, which the chain in the child
        // must pick up.
        pb.environment().put("TOS_ACCESS_KEY_ID", "ek");
        pb.environment().put("TOS_SECRET_ACCESS_KEY", "es");
        Process p = pb.start();
        // If the child exits nonzero, its captured output becomes the assertion message.
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, p.exitValue(), () -> CommonUtils.uncheckedIOCall(() -> Files.readString(dir.resolve("log"))));
        // The directory created by the child is checked from this process through its own shell
        // environment.
        env.shell("-test", "-d", "tos://bkt/d");
        env.close();
    }
}
