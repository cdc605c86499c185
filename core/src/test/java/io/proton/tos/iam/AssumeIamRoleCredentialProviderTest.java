/*
 * Tests the provider that assumes an IAM role through STS, with a LoopbackServer sending canned
 * replies. The provider takes its keys from the ASSUME_ROLE_ACCESS_KEY and ASSUME_ROLE_SECRET_KEY
 * environment variables. The success case therefore launches this class's main in a child JVM with
 * those variables set, then checks both the key the child prints and the request the server
 * recorded. The other tests check that creation is refused without the variables, and that the STS
 * client retries after a server error.
 */
package io.proton.tos.iam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.proton.common.conf.Conf;
import io.proton.common.object.auth.LoopbackServer;
import io.proton.common.object.auth.ProviderFactory;
import io.proton.shaded.com.volcengine.model.request.AssumeRoleRequest;

import java.io.File;
import java.net.URI;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AssumeIamRoleCredentialProviderTest {
    /**
     * The success reply; the tests recognise it by the access key sts-ak that it carries.
     */
    private static final String OK = "{\"ResponseMetadata\":{\"Action\":\"AssumeRole\"},\"Result\":{\"Credentials\":"
        + LoopbackServer.keys("sts-ak", 3600) + "}}";

    static Conf conf(String host) {
        return Conf.of()
            .set("fs.tos.credentials.provider", AssumeIamRoleCredentialProvider.class.getName())
            .set("fs.tos.credential.sts.iam-role-trn", "trn:iam::1:role/r")
            .set("fs.volc.openapi.host", host);
    }

    /** Runs the provider in a JVM of its own, since only a new process can be given ASSUME_ROLE_* keys. */
    public static void main(String[] args) {
        // Prints without a newline. The test checks only the end of the output, so anything the
        // child writes to standard output earlier does not break the check.
        System.out.print(ProviderFactory.createProvider(conf(args[0]), "b", "tos").expirableCredential().accessKeyId());
    }

    /** The launcher's own loader under the console launcher, the JVM's class path under surefire. */
    private String classPath() {
        // The loader's URLs come first and java.class.path follows, so the child can load this
        // class whichever loader found it. URI.create followed by new File turns each file URL
        // into a path.
        if (getClass().getClassLoader() instanceof URLClassLoader) {
            return Arrays.stream(((URLClassLoader) getClass().getClassLoader()).getURLs())
                .map(u -> new File(URI.create(u.toString())).getPath()).collect(Collectors.joining(File.pathSeparator))
                + File.pathSeparator + System.getProperty("java.class.path");
        }
        return System.getProperty("java.class.path");
    }

    @Test
    void assumesRoleThroughSts() throws Exception {
        try (LoopbackServer sts = new LoopbackServer(200, OK)) {
            ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), getClass().getName(), sts.url());
            pb.environment().put("ASSUME_ROLE_ACCESS_KEY", "ak");
            pb.environment().put("ASSUME_ROLE_SECRET_KEY", "sk");
            // Standard error is discarded and standard output is read to the end before waitFor,
            // so the child cannot block on a full pipe.
            Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, p.waitFor());
            assertTrue(out.endsWith("sts-ak"), out);
            // Only the first recorded request is checked. Its query carries the URL-encoded role
            // TRN and a session name beginning ProtonAssumeRole/, and it ends with
            // DurationSeconds.
            String req = sts.requests.get(0);
            assertTrue(req.startsWith("GET /?Action=AssumeRole&"), req);
            assertTrue(req.contains("&RoleTrn=trn%3Aiam%3A%3A1%3Arole%2Fr&RoleSessionName=ProtonAssumeRole%2F"), req);
            assertTrue(req.endsWith("&DurationSeconds=3600"), req);
        }
    }

    @Test
    void refusedWithoutEnvironmentKeys() {
        // The test is skipped rather than failed when this JVM itself has the variable set,
        // because creation would then not be refused.
        assumeTrue(System.getenv("ASSUME_ROLE_ACCESS_KEY") == null);
        assertThrows(IllegalArgumentException.class,
            () -> ProviderFactory.createProvider(conf("127.0.0.1:1"), "b", "tos"));
    }

    @Test
    void stsRetriedUpToMaxAttempts() throws Exception {
        // The server answers 500 first and then the success reply; two recorded requests show
        // exactly one retry.
        try (LoopbackServer sts = new LoopbackServer(500, "", 200, OK)) {
            AssumeRoleRequest req = new AssumeRoleRequest();
            req.setRoleTrn("trn");
            // Calls the STS client directly rather than going through ProviderFactory.
            var cred = STSServiceImpl.singleton(conf(sts.url())).assumeRole(req).getResult().getCredentials();
            assertEquals("sts-ak", cred.getAccessKeyId());
            assertEquals(2, sts.requests.size());
        }
    }
}
