/*
 * Tests BucketTagNotifier, which tags a bucket through a tagging service and records the tagged
 * bucket on the host, against a LoopbackServer. conf points the service at the server over http,
 * with simple key credentials and two attempts per request. tag runs the notifier directly and
 * waits for its state. recorded checks whether the quoted bucket name appears in the notifier's
 * tagged-buckets file. The bucket name carries a random UUID, so entries left in that file by
 * earlier runs cannot match. ServiceConf's choice of host and its header parsing are checked
 * without a server.
 */
package io.proton.tos.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.object.auth.AbstractCredentialsProvider;
import io.proton.common.object.auth.LoopbackServer;
import io.proton.common.object.auth.ProviderFactory;
import io.proton.common.object.auth.SimpleCredentialsProvider;
import io.proton.common.object.tos.notifier.NotifierManager;
import io.proton.common.object.tos.notifier.NotifierState;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class BucketTagNotifierTest {
    private static final String OK = "{\"ResponseMetadata\":{\"RequestId\":\"1\"},\"Result\":{}}";
    private static final String ENDPOINT = "tos-cn-beijing.volces.com";
    private final String bucket = "tag-" + UUID.randomUUID();

    private static Conf conf(LoopbackServer top) {
        return Conf.of()
            .set("fs.tos.bucket.tag.top-url", top.hostPort())
            .set("fs.tos.bucket.tag.top-url-scheme", "http")
            .set("fs.tos.bucket.tag.env-header", "rd-env:rd-test-1")
            .set("fs.tos.bucket.tag-service.request.max.retry.times", 2)
            .set("fs.tos.credentials.provider", SimpleCredentialsProvider.NAME)
            .set("fs.tos.access-key-id", "ak")
            .set("fs.tos.secret-access-key", "sk");
    }

    private NotifierState tag(Conf conf) throws Exception {
        AbstractCredentialsProvider provider = ProviderFactory.createProvider(conf, bucket, "tos");
        return new BucketTagNotifier().execute(conf, provider, bucket, "cn-beijing", ENDPOINT).get();
    }

    private boolean recorded() throws Exception {
        // Reads the whole file as text and looks for the name in quotes, so a bucket whose name
        // merely contains this one does not count.
        return Files.readString(BucketTagNotifier.TAGGED_BUCKETS_FILE.toPath()).contains("\"" + bucket + "\"");
    }

    @Test
    void tagsBucketOncePerHostThroughNotifierManager() throws Exception {
        try (LoopbackServer top = new LoopbackServer(500, "", 200, OK)) {
            Conf conf = conf(top);
            AbstractCredentialsProvider provider = ProviderFactory.createProvider(conf, bucket, "tos");
            for (int i = 0; i < 2; i++) {
                List<Future<NotifierState>> states = NotifierManager.execute(conf, provider, bucket, "cn-beijing", ENDPOINT);
                // A single future, because this configuration yields one notifier.
                assertEquals(1, states.size());
                assertTrue(states.get(0).get().success());
            }
            // The first answer failed and was retried; the second run found the bucket recorded.
            assertEquals(2, top.requests.size());
            // The second request, the retry, is the tagging call with the bucket in its query.
            assertEquals("POST /?Action=PutBucketDoubleMeterTagging&Version=2022-12-29&Bucket=" + bucket,
                top.requests.get(1));
            // env-header is split at its colon into the header name rd-env and the value
            // rd-test-1.
            assertEquals("rd-test-1", top.headers.get("rd-env"));
            assertEquals("emr", top.headers.get("servicename"));
            assertTrue(recorded());
        }
    }

    @Test
    void failureReportedAndNotRecorded() throws Exception {
        try (LoopbackServer top = new LoopbackServer(500, "")) {
            // Both attempts get 500, so the state reports failure and the bucket is not written to
            // the file.
            assertFalse(tag(conf(top)).success());
            assertEquals(2, top.requests.size());
            assertFalse(recorded());
        }
    }

    @Test
    void nothingWhenTaggingOff() throws Exception {
        try (LoopbackServer top = new LoopbackServer(200, OK)) {
            // With tagging off, the notifier still reports success but sends no request.
            assertTrue(tag(conf(top).set("fs.tos.bucket.tag.enable", false)).success());
            assertTrue(top.requests.isEmpty());
        }
    }

    @Test
    void serviceConfHostAndHeaders() {
        Conf conf = Conf.of();
        // With no top-url set, the host is derived from the region and the endpoint's domain. An
        // endpoint outside the known domains, such as localhost, gives a fixed default host.
        assertEquals("emr.cn-beijing.volcengineapi.com", ServiceConf.parseTopUrl(conf, "cn-beijing", ENDPOINT));
        assertEquals("emr.ap-southeast-1.byteplusapi.com",
            ServiceConf.parseTopUrl(conf, "ap-southeast-1", "tos-ap-southeast-1.ibyteplus.com"));
        assertEquals("open.volcengineapi.com", ServiceConf.parseTopUrl(conf, "cn-beijing", "localhost"));
        // A configured top-url is used as it stands, whatever the region and endpoint.
        assertEquals("127.0.0.1:1", ServiceConf.parseTopUrl(conf.set("fs.tos.bucket.tag.top-url", "127.0.0.1:1"),
            "cn-beijing", ENDPOINT));
        ServiceConf bad = new ServiceConf(Conf.of().set("fs.tos.bucket.tag.env-header", "rd-env:a:b"));
        // An env header with more than one colon is refused when the service info is built, not
        // when ServiceConf is constructed.
        assertThrows(IllegalArgumentException.class, () -> bad.createServiceInfo("cn-beijing", ENDPOINT));
    }
}
