/*
 * Tags a bucket once per host and records the tagged bucket names as a JSON list of strings in a
 * shared file under /tmp. When tagging is disabled, execute returns an already-completed success.
 * Otherwise it runs executeTag on a daemon thread and returns a future for the result. executeTag
 * takes a class-level monitor and a FileLock on the file, skips buckets already listed, and
 * otherwise calls innerExecuteTag. innerExecuteTag builds a BucketTagService from ServiceConf and
 * the provider's current credentials and puts the tag. Only a successful put adds the bucket to
 * the file, so a failed bucket is tried again on a later call.
 */
package io.proton.tos.tag;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.lock.FileLock;
import io.proton.common.object.auth.AbstractCredentialsProvider;
import io.proton.common.object.tos.notifier.Notifier;
import io.proton.common.object.tos.notifier.NotifierState;
import io.proton.common.util.Bytes;
import io.proton.common.util.JsonUtils;
import io.proton.shaded.com.fasterxml.jackson.core.type.TypeReference;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BucketTagNotifier implements Notifier {
    private static final Logger LOG = LoggerFactory.getLogger(BucketTagNotifier.class);

    /**
     * A fixed path, so every process on the host that uses this class reads and rewrites the same
     * list.
     */
    public static final File TAGGED_BUCKETS_FILE = new File("/tmp/tagged_buckets");
    public static final String NAME = BucketTagNotifier.class.getName();

    @Override
    public Future<NotifierState> execute(
            Conf conf,
            AbstractCredentialsProvider provider,
            String bucket,
            String region,
            String endpoint) {
        // When tagging is turned off, the notifier reports success, so callers see the same state
        // as after a completed tag.
        if (!conf.get(InternalConfKeys.FS_TOS_TAG_ENABLE)) {
            LOG.debug("Disable the bucket tag, skip.");
            return CompletableFuture.completedFuture(new NotifierState(NAME, true));
        }

        CompletableFuture<NotifierState> future = new CompletableFuture<>();
        // The tagging work runs off the caller's thread. Any exception escaping executeTag
        // completes the future exceptionally instead of being lost on the thread.
        Thread tagThread = new Thread(() -> {
            try {
                future.complete(executeTag(conf, provider, bucket, region, endpoint));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }, "tag-thread");
        // The thread is a daemon, so a tag request still in flight does not keep the JVM from
        // exiting.
        tagThread.setDaemon(true);
        tagThread.start();
        return future;
    }

    NotifierState executeTag(
            Conf conf,
            AbstractCredentialsProvider provider,
            String bucket,
            String region,
            String endpoint) {
        // The class monitor serialises threads of this class. The FileLock taken below
        // additionally guards the file itself while it is read and rewritten.
        synchronized (BucketTagNotifier.class) {
            if (!TAGGED_BUCKETS_FILE.exists()) {
                try {
                    createFile();
                } catch (IOException e) {
                    // A creation failure is only logged, and the method continues. The lock or the
                    // read below then deals with the missing file.
                    LOG.debug("Failed to create tag file: {}", TAGGED_BUCKETS_FILE.getName(), e);
                }
            }

            try (FileLock lock = new FileLock(TAGGED_BUCKETS_FILE)) {
                // readTaggedBuckets returns an empty list when the file is empty or unreadable. In
                // that case the bucket is treated as untagged and the put is attempted.
                var taggedBuckets = readTaggedBuckets();
                if (taggedBuckets.contains(bucket)) {
                    LOG.debug("Bucket: {} has already been tagged, skip.", bucket);
                    return new NotifierState(NAME, true);
                } else if (innerExecuteTag(conf, provider, bucket, region, endpoint)) {
                    // read the newest tagged buckets
                    taggedBuckets = readTaggedBuckets();
                    taggedBuckets.add(bucket);
                    // write the new tagged buckets
                    Preconditions.checkArgument(TAGGED_BUCKETS_FILE.isFile(),
                            "Bucket file should be a file, please check: %s", TAGGED_BUCKETS_FILE);
                    // FileWriter truncates the file and writes the full JSON array. For example, a
                    // file holding ["a"] becomes ["a","b"] after tagging bucket "b".
                    try (var writer = new FileWriter(TAGGED_BUCKETS_FILE)) {
                        writer.write(JsonUtils.defaultMapper().writeValueAsString(taggedBuckets));
                    }
                    return new NotifierState(NAME, true);
                }
            } catch (IOException e) {
                // An IOException from the lock or from the write returns a failed state carrying
                // the message. If the write failed, the remote tag may already be applied while
                // the bucket is not yet recorded.
                LOG.debug("Failed to get file lock for bucket: {}", bucket, e);
                return new NotifierState(NAME, false, e.getMessage());
            }
            // Reached only when innerExecuteTag returned false. The bucket stays out of the file,
            // so the next call attempts the tag again.
            return new NotifierState(NAME);
        }
    }

    boolean innerExecuteTag(
            Conf conf,
            AbstractCredentialsProvider provider,
            String bucket,
            String region,
            String endpoint) {
        // A new service is built for each attempt and is destroyed in the finally block, so
        // nothing is kept between calls.
        var serviceConf = new ServiceConf(conf);
        var bucketTagService = new BucketTagService(
                serviceConf.createServiceInfo(region, endpoint),
                serviceConf.createApiInfos(bucket),
                conf.get(InternalConfKeys.TAG_REQUEST_MAX_RETRY_TIMES)
        );
        try {
            // Credentials are fetched at call time, so the put uses whatever the provider
            // currently holds.
            var cred = provider.expirableCredential();
            bucketTagService.setAccessKey(cred.accessKeyId());
            bucketTagService.setSecretKey(cred.accessKeySecret());
            bucketTagService.setSessionToken(cred.sessionToken());
            LOG.debug("Put tag for the bucket: {}", bucket);
            bucketTagService.putBucketTagging(bucket);
            return true;
        } catch (Exception e) {
            // Any exception from fetching credentials or putting the tag is logged at debug level
            // and reported only as a false return.
            LOG.debug("Put tag for the bucket: {} encountered exception", bucket, e);
        } finally {
            bucketTagService.destroy();
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BucketTagNotifier)) {
            return false;
        }
        // This compares the constant with itself, so any two BucketTagNotifier instances are
        // equal. That matches hashCode, which hashes the same constant.
        return Objects.equals(NAME, NAME);
    }

    @Override
    public int hashCode() {
        return Objects.hash(NAME);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", NAME)
                .toString();
    }

    private void createFile() throws IOException {
        // others could've created it after we checked the file not existed.
        if (!TAGGED_BUCKETS_FILE.exists() && TAGGED_BUCKETS_FILE.createNewFile()) {
            // Passing false as ownerOnly grants write and read permission to all users. Without
            // it, processes run by other users could not use the shared list.
            Preconditions.checkArgument(TAGGED_BUCKETS_FILE.setWritable(true, false),
                    "Failed to change file permission to writable, please check: %s", TAGGED_BUCKETS_FILE);
            Preconditions.checkArgument(TAGGED_BUCKETS_FILE.setReadable(true, false),
                    "Failed to change file permission to readable, please check: %s", TAGGED_BUCKETS_FILE);
        } else {
            // This branch covers a file created by someone else between the checks, or a
            // createNewFile call that returned false. Either way the path must now exist and be a
            // regular file, or the call throws.
            Preconditions.checkArgument(TAGGED_BUCKETS_FILE.exists(), "Failed to create local file, please check: %s",
                    TAGGED_BUCKETS_FILE);
            Preconditions.checkArgument(TAGGED_BUCKETS_FILE.isFile(), "Bucket file should be a file, please check: %s",
                    TAGGED_BUCKETS_FILE);
        }
    }

    private List<String> readTaggedBuckets() {
        try {
            var type = new TypeReference<List<String>>() {
            };
            byte[] data = Files.readAllBytes(TAGGED_BUCKETS_FILE.toPath());
            // A freshly created file has zero bytes, which means no bucket has been tagged yet.
            if (0 == data.length) {
                return Lists.newArrayList();
            }
            return JsonUtils.defaultMapper().readValue(Bytes.toString(data), type);
        } catch (Exception e) {
            // Any read or JSON parse failure is logged and treated as an empty list.
            LOG.debug("Failed to load tagged bucket: ", e);
        }
        return Lists.newArrayList();
    }
}
