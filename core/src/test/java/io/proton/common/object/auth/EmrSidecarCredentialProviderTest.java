/*
 * Tests the sidecar credentials provider against a LoopbackServer that replies with queued status
 * codes and bodies and records each request line and header. The provider serves only buckets
 * whose whole name matches the configured pattern. It sends a redirect header naming the bucket.
 * It retries replies of 300 and above up to the limit of 2, and fails at once on other replies
 * that are not 200.
 */
package io.proton.common.object.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;

import java.io.UncheckedIOException;

import org.junit.jupiter.api.Test;

class EmrSidecarCredentialProviderTest {
    /**
     * A successful reply whose Result is built by LoopbackServer.keys with access key id side.
     */
    private static final String OK = "{\"ResponseMetadata\":{\"RequestId\":\"1\"},\"Result\":"
        + LoopbackServer.keys("side", 3600) + "}";

    /**
     * Each provider sends its requests to the /go path of the given server and tries at most 2
     * times.
     */
    private AbstractCredentialsProvider provider(LoopbackServer sidecar, String bucket) {
        Conf conf = Conf.of()
            .set("fs.tos.credentials.provider", EmrSidecarCredentialProvider.class.getName())
            .set("fs.tos.sidecar.bucket.regex-pattern", "emr-.*")
            .set("emr.credential.sidecar.url", sidecar.url() + "/go")
            .set("emr.credential.request.max.retry.times", 2);
        return ProviderFactory.createProvider(conf, bucket, "tos");
    }

    @Test
    void asksSidecarForMatchingBucket() throws Exception {
        try (LoopbackServer sidecar = new LoopbackServer(200, OK)) {
            ExpirableCredential c = provider(sidecar, "emr-logs").expirableCredential();
            assertEquals("side", c.accessKeyId());
            assertEquals("st", c.sessionToken());
            assertEquals("GET /go", sidecar.requests.get(0));
            // The redirect header carries the bucket name as a query parameter.
            assertEquals("http_psm://emr.console.backend-server/api/v1/hs/authorization/tos?bucket=emr-logs",
                sidecar.headers.get("emr-sidecar-remote-redirect-url"));
        }
    }

    @Test
    void disabledForOtherBuckets() throws Exception {
        try (LoopbackServer sidecar = new LoopbackServer(200, OK)) {
            // A partial match is no match.
            assertThrows(IllegalStateException.class, () -> provider(sidecar, "x-emr-logs").expirableCredential());
            // No request was sent, so the refusal comes from the pattern check alone.
            assertTrue(sidecar.requests.isEmpty());
        }
    }

    @Test
    void retriesAnswersOf300AndAbove() throws Exception {
        // 503 is retried, and the queued 200 answers the second try.
        try (LoopbackServer sidecar = new LoopbackServer(503, "busy", 200, OK)) {
            assertEquals("side", provider(sidecar, "emr-logs").expirableCredential().accessKeyId());
            assertEquals(2, sidecar.requests.size());
        }
        try (LoopbackServer sidecar = new LoopbackServer(404, "")) {
            UncheckedIOException e = assertThrows(UncheckedIOException.class,
                () -> provider(sidecar, "emr-logs").expirableCredential());
            // 404 is also at or above 300, so both tries are used before the error reports
            // exhaustion.
            assertTrue(e.getMessage().contains("Retry exhausted after 2 times"));
            assertEquals(2, sidecar.requests.size());
        }
    }

    @Test
    void failsAtOnceOnOtherNon200() throws Exception {
        // 204 is below 300 but is not 200, so it fails without a retry.
        try (LoopbackServer sidecar = new LoopbackServer(204, "")) {
            assertThrows(UncheckedIOException.class, () -> provider(sidecar, "emr-logs").expirableCredential());
            assertEquals(1, sidecar.requests.size());
        }
    }
}
