/*
 * Declares the configuration keys that the meta servers, data servers, caches, RPC layer and
 * object storage clients read, all as public static constants. Each constant is built once at
 * class load through a fluent chain: key name, an optional default, doc text, version, then build.
 * Every ConfKey here names one literal property. Every DynConfKey name carries one or two %s
 * slots, so one definition covers each storage scheme, bucket or column family. Static fields
 * initialise in textual order, so a key whose doc or default reads another constant must stay
 * below that constant. Defaults that call availableProcessors, PathUtils or Version are fixed when
 * the class first loads.
 */
package io.proton.common.conf;

import io.proton.Version;
import io.proton.common.object.ChecksumType;
import io.proton.common.object.tos.TOSErrorCodes;
import io.proton.common.util.PathUtils;
import io.proton.shaded.com.google.common.collect.ImmutableList;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static members, so every reader shares the same key objects and their defaults.
 */
public class ConfKeys {

    /**
     * Private so the class can't be instantiated; it serves only as a namespace for the constants
     * below.
     */
    private ConfKeys() {
    }

    /**
     * Defaults to false, so a configuration that never sets proton.cache.enable runs with neither
     * the meta cache nor the data cache.
     */
    public static final ConfKey<Boolean> CACHE_ENABLED =
            ConfKey.booleanType()
                    .key("proton.cache.enable")
                    .defaultValue(false)
                    .doc("Whether to enable the meta cache or data cache, will "
                            + "delegate to RawFileSystem if disable cache.")
                    .version("1.3.0")
                    .build();

    /**
     * The default is a new, empty, mutable ArrayList, created once at class load and held by this
     * single key. Each entry is a host:port string. The port is meant to match
     * DATA_SERVER_ADMIN_PORT, which is declared further down under proton.dataserver.admin.port
     * and defaults to 10230.
     */
    public static final ConfKey<List<String>> TOPOLOGY_LOOKUP_ADDRESSES =
            ConfKey.listType()
                    .key("proton.topology.lookup-addresses")
                    .defaultValue(Lists.newArrayList())
                    .doc("Lookup servers addresses used by client(MetaAdminClient), " +
                            "each address contains the ip and port, separate the server " +
                            "address with comma if there are multiple servers, e.g. " +
                            "ip1:port1,ip2:port2. The host is the data server and the " +
                            "port is the property [proton.dataserver.admin.port] value ")
                    .version("2.3.0")
                    .build();

    /**
     * This switch's own name already starts with proton.conf., the same prefix that its doc
     * describes as taking priority when the switch is on. It defaults to false, so prefixed keys
     * get no special treatment unless it is turned on.
     */
    public static final ConfKey<Boolean> PREFIX_KEY_ENABLED =
            ConfKey.booleanType()
                    .key("proton.conf.prefix.key.enable")
                    .defaultValue(false)
                    .doc("Enable proton prefix keys. Proton prefix keys are keys that "
                            + "start with 'proton.conf.', which have higher priority than normal keys. "
                            + "This is useful when there are key conflicts. e.g. 'proton.conf.fs.tos.endpoint' "
                            + "will overwrite 'fs.tos.endpoint' when proton prefix key is enabled.")
                    .version("2.3.0")
                    .build();

    /**
     * Proton meta server common properties.
     */
    public static final ConfKey<String> META_SERVER_BIND_ADDR =
            ConfKey.stringType()
                    .key("proton.metaserver.bind-address")
                    .defaultValue("0.0.0.0")
                    .doc("Meta server bind address, use '0.0.0.0' in production.")
                    .version("1.3.0")
                    .build();

    /**
     * The port 10100 matches the one in the META_SERVER_ADDRESSES default. A single local meta
     * server therefore works with no settings at all. Changing only one of the two keys breaks
     * that pairing.
     */
    public static final ConfKey<Integer> META_SERVER_PORT =
            ConfKey.intType()
                    .key("proton.metaserver.port")
                    .defaultValue(10100)
                    .doc("Meta server listen port")
                    .version("1.3.0")
                    .build();

    public static final ConfKey<List<String>> META_SERVER_ADDRESSES =
            ConfKey.listType()
                    .key("proton.metaserver.addresses")
                    .defaultValue(Lists.newArrayList("127.0.0.1:10100"))
                    .doc("Meta servers addresses used by meta client, each address contains the ip and " +
                            "port, separate the meta server address with comma if there are multiple " +
                            "meta servers, e.g. ip1:port1,ip2:port2")
                    .version("1.3.0")
                    .build();

    /**
     * 10110 is ten above META_SERVER_PORT, which keeps the meta server's ports in the 101xx range.
     * The data server ports further down use 102xx.
     */
    public static final ConfKey<Integer> META_SERVER_HTTP_PORT =
            ConfKey.intType()
                    .key("proton.metaserver.http.port")
                    .defaultValue(10110)
                    .doc("Meta server's http web server listen port.")
                    .version("1.4.0")
                    .build();

    /**
     * Data entrance related configuration key
     */
    public static final DynConfKey<List<String>> DATA_ENTRANCE_DENY_LIST =
            DynConfKey.listType()
                    .key("proton.metaserver.%s.%s.data-cache.denylist")
                    .defaultValue(Collections.emptyList())
                    .doc(
                            "Data cache deny list, path that exist in this list "
                                    + "will not be cached locally, configure according to scheme and bucket, eg: "
                                    + "proton.metaserver.tos.bucket.data-cache.denylist=/a,/b, "
                                    + "proton.metaserver.s3.bucket.data-cache.denylist=/a,/b")
                    .version("1.8.0")
                    .build();

    /**
     * The default is an unmodifiable one-element list holding the root path, so with nothing
     * configured every path in a bucket is allowed. The two %s slots take the scheme first and
     * then the bucket, as the doc examples show. An explicit deny list comes from
     * DATA_ENTRANCE_DENY_LIST, whose default is empty.
     */
    public static final DynConfKey<List<String>> DATA_ENTRANCE_ALLOW_LIST =
            DynConfKey.listType()
                    .key("proton.metaserver.%s.%s.data-cache.allowlist")
                    .defaultValue(Collections.singletonList("/"))
                    .doc(
                            "Data cache allow list, path that exist in this list will be cached"
                                    + " locally, root path is used as the default value, configure according to "
                                    + "scheme and bucket, eg: "
                                    + "proton.metaserver.tos.bucket.data-cache.allowlist=/a,/b, "
                                    + "proton.metaserver.s3.bucket.data-cache.allowlist=/a,/b")
                    .version("1.8.0")
                    .build();

    /**
     * Filesystem related configuration key
     */
    public static final DynConfKey<String> ENDPOINT =
            DynConfKey.stringType()
                    .key("fs.%s.endpoint")
                    .doc(
                            "Object storage endpoint to connect to, which should include both region and object "
                                    + "domain name. such as 'fs.s3a.endpoint'='s3.eu-central-1.amazonaws.com', "
                                    + "'fs.tos.endpoint'='tos-cn-beijing.volces.com' etc.")
                    .version("1.2.0")
                    .build();

    /**
     * Defaults to false. Only the scheme fills the single %s, e.g. fs.tos.custom.domain.enabled,
     * so the toggle applies to every bucket under that scheme.
     */
    public static final DynConfKey<Boolean> ENABLE_CUSTOM_DOMAIN =
            DynConfKey.booleanType()
                    .key("fs.%s.custom.domain.enabled")
                    .defaultValue(false)
                    .doc("If user binds the bucket domain to a custom domain instead of using standard domain, e.g. ivolces.com or volces.com for tos. Need to enable this toggle.")
                    .version("2.2.4")
                    .build();
    /**
     * No default is set here. The doc presents this key as a way to give the region directly
     * instead of deriving it from the fs.%s.endpoint value. A bucket-level override exists as
     * OBJECT_BUCKET_REGION.
     */
    public static final DynConfKey<String> REGION =
            DynConfKey.stringType()
                    .key("fs.%s.region")
                    .doc(
                            "The region of the object storage, e.g. fs.tos.region, which bypasses the parsing of "
                                    + "fs.%s.endpoint to know the region.")
                    .version("1.2.0")
                    .build();

    /**
     * No default is set here. The scheme fills the one slot, e.g. fs.tos.access-key-id. A
     * bucket-scoped variant with the same suffix under fs.%s.bucket.%s is declared as
     * OBJECT_BUCKET_ACCESS_KEY_ID.
     */
    public static final DynConfKey<String> OBJECT_ACCESS_KEY_ID =
            DynConfKey.stringType()
                    .key("fs.%s.access-key-id")
                    .doc("The accessKey key to access the object storage, e.g. fs.tos.access-key-id")
                    .version("1.2.0")
                    .build();

    /**
     * The secret half of the scheme-wide credential pair that starts with OBJECT_ACCESS_KEY_ID. It
     * uses the same single scheme slot and has no default.
     */
    public static final DynConfKey<String> OBJECT_SECRET_ACCESS_KEY =
            DynConfKey.stringType()
                    .key("fs.%s.secret-access-key")
                    .doc(
                            "The secret access key to access the object storage, e.g. fs.tos.secret-access-key")
                    .version("1.2.0")
                    .build();

    /**
     * The third scheme-wide credential part, beside the access key id and the secret. It has no
     * default. Its bucket-scoped form is OBJECT_BUCKET_SESSION_TOKEN.
     */
    public static final DynConfKey<String> OBJECT_SESSION_TOKEN =
            DynConfKey.stringType()
                    .key("fs.%s.session-token")
                    .doc(
                            "The session token to access the object storage, e.g. fs.tos.session-token")
                    .version("1.9.0")
                    .build();

    /**
     * 8 * 1024 * 1024L is 8388608 bytes (8 MiB); the trailing L makes the last multiplication a
     * long one. The fixed-name predecessor DEPRECATED_MULTIPART_SIZE_KEY defaults to 5 MiB
     * instead. So when neither key is set, the part size depends on which of the two keys a caller
     * reads.
     */
    public static final DynConfKey<Long> MULTIPART_SIZE =
            DynConfKey.longType()
                    .key("fs.%s.multipart.size")
                    .defaultValue(8 * 1024 * 1024L)
                    .doc(
                            "The multipart upload part size of the given object storage, e.g."
                                    + " fs.tos.multipart.size.")
                    .version("1.2.0")
                    .build();

    /**
     * The default is an immutable one-element list. Its one path comes from PathUtils.defaultDir
     * and is resolved once at class load. Several staging dirs are given comma separated.
     */
    public static final DynConfKey<List<String>> MULTIPART_STAGING_DIR =
            DynConfKey.listType()
                    .key("fs.%s.multipart.staging-dir")
                    .defaultValue(ImmutableList.of(PathUtils.defaultDir("multipart-staging-dir")))
                    .doc(
                            "The multipart upload part staging dir(s) of the given object storage, e.g."
                                    + " fs.tos.multipart.staging-dir. Separate the "
                                    + "staging dirs with comma if there are many staging dir paths.")
                    .version("1.5.0")
                    .build();

    /**
     * 4096 bytes by default. The type is int, unlike the long multipart size and threshold keys
     * around it. This is the amount of staging data held in memory before each write to a local
     * staging file.
     */
    public static final DynConfKey<Integer> MULTIPART_STAGING_BUFFER_SIZE =
            DynConfKey.intType()
                    .key("fs.%s.multipart.staging-buffer-size")
                    .defaultValue(4096)
                    .doc("The max byte size which will buffer the staging data in-memory before flushing to the staging "
                            + "file. It will decrease the random write in local staging disk dramatically "
                            + "if writing plenty of small files.")
                    .version("1.9.0")
                    .build();

    /**
     * 1024 * 1024 is 1048576 bytes (1 MiB) held in memory before each append to the store. The
     * type is int, so values above Integer.MAX_VALUE bytes can't be expressed.
     */
    public static final DynConfKey<Integer> APPEND_BUFFER_SIZE =
            DynConfKey.intType()
                    .key("fs.%s.append.buffer-size")
                    .defaultValue(1024 * 1024)
                    .doc("The max byte size that will buffer in-memory before appending to the object storage.")
                    .version("2.2.0")
                    .build();

    /**
     * Defaults to false, which per the doc means renames go through copy then delete. The doc also
     * requires store-side rename support and permission before the key is switched on, including a
     * bucket-level rename request for TOS.
     */
    public static final DynConfKey<Boolean> OBJECT_RENAME_ENABLED =
            DynConfKey.booleanType()
                    .key("fs.%s.rename.enabled")
                    .defaultValue(false)
                    .doc(
                            "Whether using rename semantic of object storage during rename files, otherwise using "
                                    + "copy + delete. Please ensure that the object storage support and enable rename "
                                    + "semantic and before enable it, and also ensure grant rename permission to the "
                                    + "requester. If you are using TOS, you have to send putBucketRename request before"
                                    + " sending rename request, otherwise MethodNotAllowed exception will be thrown.")
                    .version("1.7.0")
                    .build();

    /**
     * Defaults to false. The doc ties true to asynchronous creation, so by default missing parent
     * dirs are created in line with the delete or rename that needs them.
     */
    public static final DynConfKey<Boolean> ASYNC_CREATE_MISSED_PARENT =
            DynConfKey.booleanType()
                    .key("fs.%s.missed.parent.dir.async-create")
                    .defaultValue(false)
                    .doc(
                            "True to create the missed parent dir asynchronously during deleting or renaming a "
                                    + "file or dir.")
                    .version("1.8.3")
                    .build();

    /**
     * Defaults to false. The doc limits its effect to CoreFilesystem, so setting it for other file
     * systems has no documented effect.
     */
    public static final DynConfKey<Boolean> BLOCK_LOCATION_ENABLED =
            DynConfKey.booleanType()
                    .key("fs.%s.block-locations.enabled")
                    .defaultValue(false)
                    .doc("Whether to get the block location of data. Currently only effective for CoreFilesystem. "
                            + "In order to move computation close to data rather than move data towards computation, "
                            + "which helps in high throughput and faster execution of data.")
                    .version("1.9.0")
                    .build();

    /**
     * 60 * 1000L is 60000 ms, one minute. The key name carries no unit, so the millisecond unit is
     * known only from the doc.
     */
    public static final DynConfKey<Long> CACHE_THREAD_POOL_KEEP_ALIVE_TIME =
            DynConfKey.longType()
                    .key("fs.%s.cache-thread-pool.keep-alive-time")
                    .defaultValue(60 * 1000L)
                    .doc("The keep alive time for threads in cache thread pool if there is no task. The time is in milliseconds.")
                    .version("2.3.0")
                    .build();


    /**
     * A fixed name with no scheme slot, kept for older configurations. 5 * 1024 * 1024L is 5242880
     * bytes, which is smaller than the 8388608-byte default of MULTIPART_SIZE.
     */
    @Deprecated
    public static final ConfKey<Long> DEPRECATED_MULTIPART_SIZE_KEY =
            ConfKey.longType()
                    .key("fs.object-storage.byte-size-per-part")
                    .defaultValue(5 * 1024 * 1024L)
                    .doc("Deprecated, use fs.%s.multipart.size instead, where %s is the storage scheme.")
                    .version("1.1.0")
                    .build();
    /**
     * 10 * 1024 * 1024L is 10485760 bytes (10 MiB). Per the doc, a 4 MiB write stays below this
     * and goes as a simple put, while a 12 MiB write crosses it and uses multipart upload.
     */
    public static final DynConfKey<Long> MULTIPART_THRESHOLD =
            DynConfKey.longType()
                    .key("fs.%s.multipart.threshold")
                    .defaultValue(10 * 1024 * 1024L)
                    .doc(
                            "The threshold which control whether enable multipart upload during writing "
                                    + "data to the given object storage, if the write data size is less than threshold, "
                                    + "will write data via simple put instead of multipart upload. E.g. "
                                    + "fs.tos.multipart.threshold.")
                    .version("1.2.0")
                    .build();

    /**
     * Same 10485760-byte default as MULTIPART_THRESHOLD, so the old and new keys agree when
     * neither is set.
     */
    @Deprecated
    public static final ConfKey<Long> DEPRECATED_MULTIPART_THRESHOLD_KEY =
            ConfKey.longType()
                    .key("fs.object-storage.multipart-upload-threshold")
                    .defaultValue(10 * 1024 * 1024L)
                    .doc("Deprecated, use fs.%s.multipart.threshold instead, where %s is the storage scheme.")
                    .version("1.1.0")
                    .build();

    /**
     * Computed once at class load as max(2, availableProcessors()). A 1-core host gets 2 threads
     * and a 16-core host gets 16. Moving the same JVM settings to a larger host does not change a
     * value that was already loaded.
     */
    public static final DynConfKey<Integer> MULTIPART_THREAD_POOL_SIZE =
            DynConfKey.intType()
                    .key("fs.%s.multipart.thread-pool-size")
                    .defaultValue(Math.max(2, Runtime.getRuntime().availableProcessors()))
                    .doc(
                            "The size of thread pool used for uploading multipart in parallel for the given object "
                                    + "storage, e.g. fs.tos.multipart.thread-pool-size")
                    .version("1.2.0")
                    .build();

    /**
     * A plain string naming the strategy, with AvgThroughput as the default. The doc lists
     * DelayTime, AvgThroughput and None. Nothing in this declaration validates the text, so a
     * misspelt value is accepted here.
     */
    public static final DynConfKey<String> DYNAMIC_ADJUST_THROUGHPUT_STRATEGY =
            DynConfKey.stringType()
                    .key("fs.%s.dynamic-write-throughput.strategy")
                    .defaultValue("AvgThroughput")
                    .doc("The dynamic adjust write throughput strategy, the available values: "
                            + "DelayTime, AvgThroughput, None. The None"
                            + " means don't enable any dynamic strategy, the output stream will use the maximum thread "
                              + "to upload part as much as possible. If the write throughput is limited by object "
                              + "storage quota, each thread will occupy one connection, which lead to there are "
                              + "many connections occupied but with low throughput since the quota limit, "
                              + "we can reduce the upload parallelism to reduce the connection but get same "
                              + "throughput.")
                    .version("2.3.0")
                    .build();

    /**
     * Starts part uploads at a parallelism of 4. The doc bounds later growth by the multipart
     * thread pool size and says the value is used only when the strategy is not None.
     */
    public static final DynConfKey<Integer> INIT_PARALLELISM_UPLOAD_PARTS =
            DynConfKey.intType()
                    .key("fs.%s.dynamic-write-throughput.init-parallelism")
                    .defaultValue(4)
                    .doc("The initial parallelism of upload parts, which only be used if "
                            + "fs.%s.dynamic-write-throughput.strategy is not None"
                            + ", and the parallelism can be adjusted according dynamic strategy, the upper bound "
                              + "is the pool size of multipart. If expect high throughput at the beginning of set "
                              + "application and ensure the write throughput of object store is available, "
                              + "you can increase this value.")
                    .version("2.3.0")
                    .build();

    /**
     * 1000 ms, so under a dynamic strategy the throughput is re-examined about once a second. The
     * doc says it has no effect when the strategy is None.
     */
    public static final DynConfKey<Integer> DYNAMIC_THROUGHPUT_ADJUSTMENT_INTERVAL =
            DynConfKey.intType()
                    .key("fs.%s.dynamic-write-throughput.adjust-interval-ms")
                    .defaultValue(1000)
                    .doc("The interval that the application will check the current throughput and decide whether "
                            + "adjust the write throughput according the dynamic strategy, it's only available "
                            + "if fs.%s.dynamic-write-throughput.strategy is not none.")
                    .version("2.3.0")
                    .build();

    /**
     * A long in milliseconds, defaulting to 0. Under the DelayTime strategy the doc compares it
     * with a delay the store reports in each write response. With the 0 default, any reported
     * delay above zero is greater than the threshold.
     */
    public static final DynConfKey<Long> WRITE_QOS_DELAY_THRESHOLD =
            DynConfKey.longType()
                    .key("fs.%s.dynamic-write-throughput.qos-delay-threshold")
                    .defaultValue(0L)
                    .doc(
                            "The qos delay milliseconds means that the delayed processing time after receiving the "
                                    + "request, which might happened when meet the write throughput quota, "
                                    + "and then each write response will contains a field, e.g. x-oss-qos-delay-time, "
                                    + "x-tos-qos-delay-time. This threshold is used for comparing with the delay time "
                                    + "from object response, and decide whether the write request is limited by "
                                    + "throughput quota, it's only available if "
                                    + "fs.%s.dynamic-write-throughput.strategy is "
                                    + "DelayTime"
                                    + ", and also it depends whether the object store support return the qos delay "
                                    + "time.")
                    .version("2.3.0")
                    .build();

    /**
     * 1.05 stands for a five percent rise. For example, throughput moving from 100 to 106 units
     * gives a ratio of 1.06, which is above the threshold. Per the doc, that is the case in which
     * parallelism is increased under AvgThroughput.
     */
    public static final DynConfKey<Double> DYNAMIC_INCREASE_RATIO =
            DynConfKey.doubleType()
                    .key("fs.%s.dynamic-write-throughput.increase-ratio")
                    .defaultValue(1.05)
                    .doc("Be relate to fs.%s.dynamic-write-throughput.strategy="
                            + "AvgThroughput"
                            + ", the adjuster once aware the write throughput increase ratio is greater than "
                              + "this threshold, the write parallelism will be increased.")
                    .version("2.3.0")
                    .build();

    /**
     * 0.8 by default, paired with the 1.05 of DYNAMIC_INCREASE_RATIO. The doc applies both ratios
     * only when the strategy is AvgThroughput.
     */
    public static final DynConfKey<Double> DYNAMIC_DECREASE_RATIO =
            DynConfKey.doubleType()
                    .key("fs.%s.dynamic-write-throughput.decrease-ratio")
                    .defaultValue(0.8)
                    .doc("Be relate to fs.%s.dynamic-write-throughput.strategy="
                            + "AvgThroughput"
                            + ", the adjuster once aware the write throughput decrease ratio is greater than "
                              + "this threshold, the write parallelism will be decreased.")
                    .version("2.3.0")
                    .build();

    /**
     * A fixed-name legacy copy threshold. 5 * 1024 * 1024L is 5242880 bytes, the same default as
     * MULTIPART_COPY_THRESHOLD, so the old and new keys agree when unset.
     */
    @Deprecated
    public static final ConfKey<Long> DEPRECATED_MULTIPART_COPY_THRESHOLD_KEY =
            ConfKey.longType()
                    .key("fs.object-storage.multipart-copy-threshold")
                    .defaultValue(5 * 1024 * 1024L)
                    .doc("Deprecated, use fs.%s.copy-threshold instead, where %s is the storage scheme.")
                    .version("1.2.0")
                    .build();

    /**
     * 5242880 bytes (5 MiB) by default. By the doc's rule, copying a 3 MiB object takes a single
     * copyObject call, and copying a 20 MiB object goes through uploadPartCopy parts.
     */
    public static final DynConfKey<Long> MULTIPART_COPY_THRESHOLD =
            DynConfKey.longType()
                    .key("fs.%s.multipart.copy-threshold")
                    .defaultValue(5 * 1024 * 1024L)
                    .doc(
                            "The threshold (larger than this value) to enable multipart upload during copying "
                                    + "objects in the given object storage. If the copied data size is less than "
                                    + "threshold, will copy data via executing copyObject instead of uploadPartCopy. "
                                    + "E.g. fs.tos.multipart.copy-threshold")
                    .version("1.2.0")
                    .build();

    /**
     * Uses the same max(2, cores) default as MULTIPART_THREAD_POOL_SIZE, but it is a separate pool
     * size, for tasks such as deletes and copies rather than part uploads.
     */
    public static final DynConfKey<Integer> TASK_THREAD_POOL_SIZE =
            DynConfKey.intType()
                    .key("fs.%s.task.thread-pool-size")
                    .defaultValue(Math.max(2, Runtime.getRuntime().availableProcessors()))
                    .doc(
                            "The size of thread pool used for running tasks in parallel for the given object fs, e.g."
                                    + " delete objects, copy files. the key example: fs.tos.task.thread-pool-size.")
                    .version("1.2.0")
                    .build();

    /**
     * 250 objects per delete request by default. OBJECT_DELETE_OBJECTS_COUNT further down is a
     * different key, fs.%s.batch.delete.objects-count, with a default of 1000, so the two settings
     * are independent.
     */
    public static final DynConfKey<Integer> BATCH_DELETE_SIZE =
            DynConfKey.intType()
                    .key("fs.%s.delete.batch-size")
                    .defaultValue(250)
                    .doc(
                            "The batch size of deleting multiple objects per request for the given object "
                                    + "storage. E.g. fs.tos.delete.batch-size")
                    .version("1.3.0")
                    .build();

    /**
     * The 0 default leaves read-ahead off. Per the doc, any positive byte count turns it on; for
     * example, 1048576 would fetch an extra 1 MiB per read.
     */
    public static final DynConfKey<Integer> READ_AHEAD_BUFFER_SIZE =
            DynConfKey.intType()
                    .key("fs.%s.read-ahead.buffer-size")
                    .defaultValue(0)
                    .doc(
                            "The value greater than 0 means enable the read ahead feature which will read "
                                    + "more data during fetch data from object storage.")
                    .version("2.2.0")
                    .build();

    /**
     * Defaults to true, unlike the other boolean toggles in this scheme group. Checksums during
     * status lookups stay on unless fs.<scheme>.checksum.enabled is set to false.
     */
    public static final DynConfKey<Boolean> CHECKSUM_ENABLED =
            DynConfKey.booleanType()
                    .key("fs.%s.checksum.enabled")
                    .defaultValue(true)
                    .doc(
                            "The toggle indicates whether enable checksum during getting file status for the"
                                    + " given object fs. E.g. fs.tos.checksum.enabled")
                    .version("1.3.0")
                    .build();

    /**
     * No default is set here. The valid values depend on the target store, and this declaration
     * does not check them against any list.
     */
    public static final DynConfKey<String> OBJECT_STORAGE_CLASS =
            DynConfKey.stringType()
                    .key("fs.%s.storage-class")
                    .doc("The key indicates the storage type of the object storage will be used "
                            + "during create object. The storage class might be different among "
                            + "different object storages, need to ensure the corresponding object "
                            + "storage support the configured storage class. For example TOS supports "
                            + "STANDARD, IA, INTELLIGENT_TIERING, ARCHIVE_FR, ARCHIVE, COLD_ARCHIVE, DEEP_COLD_ARCHIVE, "
                            + "the object from ARCHIVE, COLD_ARCHIVE or DEEP_COLD_ARCHIVE must be restored before reading"
                            + " content. And S3 support STANDARD, REDUCED_REDUNDANCY, etc.")
                    .version("2.1.5")
                    .build();

    public static final DynConfKey<String> OBJECT_STORAGE_IMPL =
            DynConfKey.stringType()
                    .key("proton.objectstorage.%s.impl")
                    .doc(
                            "The object storage implementation for the defined scheme. For example, we can "
                                    + "delegate the scheme 'abc' to TOS (or other object storage),"
                                    + "and access the TOS object storage as 'abc://bucket/path/to/key'")
                    .version("1.5.2")
                    .build();

    /**
     * Defaults to Long.MAX_VALUE, so unless it is set, each open asks for a range bounded only by
     * the object itself. The doc requires a positive value.
     */
    public static final ConfKey<Long> OBJECT_STREAM_RANGE_SIZE =
            ConfKey.longType()
                    .key("proton.objectstorage.stream.range-size")
                    .defaultValue(Long.MAX_VALUE)
                    .doc("The range size when open object storage input stream. Value must be positive.")
                    .version("1.7.0")
                    .build();

    /**
     * 1024 * 1024 is 1048576 bytes. By the doc's rule, a forward skip of 512 KiB is read through
     * to keep the stream alive, while a skip of 2 MiB reopens the stream instead.
     */
    public static final ConfKey<Integer> OBJECT_STREAM_MAX_SKIP_SIZE =
            ConfKey.intType()
                    .key("proton.objectstorage.stream.max-skip-size")
                    .defaultValue(1024 * 1024)
                    .doc("The object input stream will read the skip data if the skip size is less than this value to keep the stream alive instead of reopening stream in random IO case.")
                    .version("2.2.0")
                    .build();
    /**
     * Two %s slots, scheme first and then bucket name, e.g. fs.tos.bucket.abc.access-key-id. No
     * default. This bucket-scoped key sits beside the scheme-wide OBJECT_ACCESS_KEY_ID.
     */
    public static final DynConfKey<String> OBJECT_BUCKET_ACCESS_KEY_ID =
            DynConfKey.stringType()
                    .key("fs.%s.bucket.%s.access-key-id")
                    .doc("The access key to access the object storage for the configured bucket, the two "
                            + "%s represent the scheme and bucket name of object storage. The effective scheme is"
                            + " tos. Eg: fs.tos.bucket.abc.access-key-id")
                    .version("1.2.0")
                    .build();
    /**
     * The bucket-scoped secret that pairs with OBJECT_BUCKET_ACCESS_KEY_ID. It uses the same
     * scheme-then-bucket slot order and has no default.
     */
    public static final DynConfKey<String> OBJECT_BUCKET_SECRET_ACCESS_KEY =
            DynConfKey.stringType()
                    .key("fs.%s.bucket.%s.secret-access-key")
                    .doc("The secret access key to access the object storage for the configured bucket, "
                            + " the two %s represent the scheme and bucket name of object storage."
                            + " The effective scheme is tos. Eg: fs.tos.bucket.abc.secret-access-key")
                    .version("1.2.0")
                    .build();

    /**
     * The bucket-scoped session token, with the same scheme-then-bucket slots as the other bucket
     * credentials and no default.
     */
    public static final DynConfKey<String> OBJECT_BUCKET_SESSION_TOKEN =
            DynConfKey.stringType()
                    .key("fs.%s.bucket.%s.session-token")
                    .doc("The session token to access the object storage for the configured bucket, the two "
                            + "%s represent the scheme and bucket name of object storage. The effective "
                            + "scheme is tos. Eg: fs.tos.bucket.abc.session-token")
                    .version("1.9.0")
                    .build();

    /**
     * The bucket-scoped endpoint. It has no default and fills its slots in the same
     * scheme-then-bucket order as the bucket credential keys.
     */
    public static final DynConfKey<String> OBJECT_BUCKET_ENDPOINT =
            DynConfKey.stringType()
                    .key("fs.%s.bucket.%s.endpoint")
                    .doc("The endpoint to access the given bucket, will fall back to fs.%s.bucket if the "
                            + "bucket endpoint is not set. The two %s represent the scheme and bucket name "
                            + "of object storage. The effective scheme is tos. Eg: fs.tos.bucket.abc.endpoint")
                    .version("2.1.0")
                    .build();

    /**
     * The bucket-scoped region. Its doc names fs.%s.region, declared here as REGION, as the
     * fallback when this key is unset. No default.
     */
    public static final DynConfKey<String> OBJECT_BUCKET_REGION =
            DynConfKey.stringType()
                    .key("fs.%s.bucket.%s.region")
                    .doc("The region to access the given bucket, will fall back to fs.%s.region if "
                            + "the bucket region is not set. The two %s represent the scheme and bucket "
                            + "name of object storage. The effective scheme is tos. Eg: "
                            + "fs.tos.bucket.abc.region")
                    .version("2.1.0")
                    .build();

    /**
     * 1024 * 1024L is 1048576 bytes. By the doc's rule, closing a stream with 200 KiB unread skips
     * those bytes and keeps the connection, while closing with 5 MiB unread closes the socket.
     */
    public static final DynConfKey<Long> OBJECT_MAX_DRAIN_BYTES =
            DynConfKey.longType()
                    .key("fs.%s.max-drain-bytes")
                    .defaultValue(1024 * 1024L)
                    .doc("The threshold indicates whether reuse the socket connection to optimize read "
                            + "performance during closing tos object inputstream of get object. if the "
                            + "remaining bytes is less than max drain bytes during closing the inputstream, "
                            + "will just skip the bytes instead of closing the socket connection. The %s "
                            + "represent the scheme of object storage. The effective scheme is tos. "
                            + "Eg: fs.tos.max-drain-bytes")
                    .version("1.2.0")
                    .build();

    /**
     * Defaults to false, so the client cache stays enabled unless it is turned off for a scheme.
     */
    public static final DynConfKey<Boolean> OBJECT_DISABLE_CLIENT_CACHE =
            DynConfKey.booleanType()
                    .key("fs.%s.client.disable.cache")
                    .defaultValue(false)
                    .doc("Whether disable the object storage client cache in the current JVM. The effective"
                            + " scheme is tos. Eg: fs.tos.client.disable.cache")
                    .version("1.2.0")
                    .build();

    /**
     * 1000 objects per batch by default. This setting is independent of the 250 default of
     * BATCH_DELETE_SIZE, which lives under fs.%s.delete.batch-size.
     */
    public static DynConfKey<Integer> OBJECT_DELETE_OBJECTS_COUNT =
            DynConfKey.intType()
                    .key("fs.%s.batch.delete.objects-count")
                    .defaultValue(1000)
                    .doc("The batch size of object storage when deleting the objects in batches. The "
                            + "%s represent the scheme of object storage. The effective scheme is tos. "
                            + "Eg: fs.tos.batch.delete.objects-count")
                    .version("1.3.0")
                    .build();
    /**
     * 20 retries by default. At the 1000 ms default of OBJECT_BATCH_DELETE_RETRY_INTERVAL, twenty
     * waits add up to 20000 ms of delay between attempts.
     */
    public static final DynConfKey<Integer> OBJECT_BATCH_DELETE_MAX_RETRIES =
            DynConfKey.intType()
                    .key("fs.%s.batch.delete.max-retries")
                    .defaultValue(20)
                    .doc("The maximum retry times of object storage when deleting objects in batches failed. The "
                            + "%s represent the scheme of object storage. The effective scheme is tos. "
                            + "Eg: fs.tos.batch.delete.max-retries")
                    .version("1.3.0")
                    .build();
    /**
     * A fixed TOS-only key with no scheme slot. The default is an Arrays.asList of eight error
     * code strings, a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException. Per the doc, a resend happens only when the response contains
     * no codes outside this list.
     */
    public static final ConfKey<List<String>> TOS_BATCH_DELETE_RETRY_CODES =
            ConfKey.listType()
                    .key("fs.tos.batch.delete.retry-codes")
                    .defaultValue(
                            Arrays.asList(
                                    "ExceedAccountQPSLimit",
                                    "ExceedAccountRateLimit",
                                    "ExceedBucketQPSLimit",
                                    "ExceedBucketRateLimit",
                                    "InternalError",
                                    "ServiceUnavailable",
                                    "SlowDown",
                                    "TooManyRequests"))
                    .doc("The codes from TOS deleteMultiObjects response, Proton will resend the batch delete request to delete"
                            + " the failed keys again if the response only contains these codes, "
                            + "otherwise won't send request any more.")
                    .version("1.3.0")
                    .build();
    /**
     * 1000 ms between batch delete retries. The long type allows intervals well beyond int range.
     */
    public static final DynConfKey<Long> OBJECT_BATCH_DELETE_RETRY_INTERVAL =
            DynConfKey.longType()
                    .key("fs.%s.batch.delete.retry.interval")
                    .defaultValue(1000L)
                    .doc("The retry interval (in milliseconds) of object storage when deleting objects in batches "
                            + "failed. The %s represent the scheme of object storage. The effective scheme is tos. "
                            + "Eg: fs.tos.batch.delete.retry.interval")
                    .version("1.3.0")
                    .build();
    /**
     * 1000 keys per list request. For example, a directory holding 2500 objects needs three
     * requests at this size: 1000, 1000, then 500.
     */
    public static final DynConfKey<Integer> OBJECT_LIST_OBJECTS_COUNT =
            DynConfKey.intType()
                    .key("fs.%s.list.objects-count")
                    .defaultValue(1000)
                    .doc("The batch size of listing object per request for the given object "
                            + "storage, such as listing a directory, searching for all objects "
                            + "whose path starts with the directory path, and returning them as a "
                            + "list. The %s represent the scheme of object storage. The effective "
                            + "scheme is tos. Eg: fs.tos.list.objects-count")
                    .version("1.2.0")
                    .build();

    /**
     * 20 resends per request by default, covering the retryable exceptions and HTTP codes listed
     * in the doc. This is a separate budget from the batch delete retries.
     */
    public static final DynConfKey<Integer> OBJECT_REQUEST_MAX_RETRY_TIMES =
            DynConfKey.intType()
                    .key("fs.%s.request.max.retry.times")
                    .defaultValue(20)
                    .doc(
                            "The maximum retry times of sending request via object storage client, Proton "
                                    + "will resend the request if got retryable exceptions, e.g. SocketException, "
                                    + "UnknownHostException, SSLException, InterruptedException, "
                                    + "SocketTimeoutException, or got TOO_MANY_REQUESTS, INTERNAL_SERVER_ERROR http "
                                    + "codes. The %s represent the scheme of object storage. "
                                    + "The effective scheme is tos. Eg: fs.tos.request.max.retry.times")
                    .version("1.2.0")
                    .build();

    /**
     * The default comes from TOSErrorCodes.FAST_FAILURE_CONFLICT_ERROR_CODES and is read while
     * this class initialises, so TOSErrorCodes is initialised first. Per the doc, this list is
     * consulted only for 409 responses.
     */
    public static final ConfKey<List<String>> TOS_FAST_FAILURE_409_ERROR_CODES =
            ConfKey.listType()
                    .key("fs.tos.fast-fail-409-error-codes")
                    .defaultValue(TOSErrorCodes.FAST_FAILURE_CONFLICT_ERROR_CODES)
                    .doc(
                            "The fast-fail error codes means the error cannot be solved by retrying the request. "
                                    + "TOS client won't retry the request if receiving a 409 http status code "
                                    + "and if the error code is in the configured non-retryable error code list.")
                    .version("2.1.0")
                    .build();
    /**
     * 5 attempts to open a fresh stream after an unexpected end of stream. This budget is separate
     * from OBJECT_REQUEST_MAX_RETRY_TIMES.
     */
    public static final ConfKey<Integer> TOS_MAX_READ_OBJECT_RETRIES =
            ConfKey.intType()
                    .key("fs.tos.inputstream.max.retry.times")
                    .defaultValue(5)
                    .doc(
                            "The maximum retry times of reading object content via TOS client, Proton will"
                                    + " resend the request to create a new input stream if getting unexpected end of"
                                    + " stream error during reading the input stream.")
                    .version("1.6.0")
                    .build();
    /**
     * Defaults to true. The doc scopes it to uploads to TOS.
     */
    public static final ConfKey<Boolean> TOS_CRC_CHECK_ENABLED =
            ConfKey.booleanType()
                    .key("fs.tos.crc.check.enable")
                    .defaultValue(true)
                    .doc("Enable the crc check when uploading files to tos or not.")
                    .version("1.2.0")
                    .build();

    /**
     * The default names the provider chain by a fully qualified class name in a plain string.
     * Moving or renaming that class therefore causes no compile error here; only the string would
     * stop matching.
     */
    public static final DynConfKey<String> OBJECT_CREDENTIALS_PROVIDER =
            DynConfKey.stringType()
                    .key("fs.%s.credentials.provider")
                    .defaultValue("io.proton.common.object.tos.auth.DefaultCredentialsProviderChain")
                    .doc("Default credentials provider chain that looks for credentials in this order: "
                            + "EnvironmentCredentialsProvider, SimpleCredentialsProvider, "
                            + "IAMInstanceCredentialsProvider.Generally, regardless of the configuration"
                            + " of any object storage, it is fixed and provides the ability to configure"
                            + " different providers for different object storage.")
                    .version("2.2.0")
                    .build();

    /**
     * The default is an Arrays.asList of three provider class names, a fixed-size list. Its order,
     * environment, then simple, then IAM instance, follows the lookup order described in the doc
     * of OBJECT_CREDENTIALS_PROVIDER.
     */
    public static final DynConfKey<List<String>> OBJECT_CUSTOM_CREDENTIAL_PROVIDER_CLASSES =
            DynConfKey.listType()
                    .key("fs.%s.credential.provider.custom.classes")
                    .defaultValue(
                            Arrays.asList(
                                    "io.proton.common.object.auth.EnvironmentCredentialsProvider",
                                    "io.proton.common.object.auth.SimpleCredentialsProvider",
                                    "io.proton.common.object.auth.IAMInstanceCredentialsProvider"))
                    .doc("User customized credential provider classes, separate provider class name "
                            + "with comma if there are multiple providers, e.g. "
                            + "io.proton.common.object.auth.EnvironmentCredentialsProvider, "
                            + "io.proton.common.object.auth.SimpleCredentialsProvider, "
                            + "io.proton.common.object.auth.IAMInstanceCredentialsProvider")
                    .version("2.2.0")
                    .build();

    /**
     * No default is set here. Per the doc, it is read when the provider key names
     * FileCredentialsProvider, and it must point to an XML file laid out like hdfs-site.xml.
     */
    public static final DynConfKey<String> OBJECT_CREDENTIAL_FILE_PATH =
            DynConfKey.stringType()
                    .key("fs.%s.credentials.file.path")
                    .doc("Absolute path to credentials configuration file. When set "
                            + "'fs.%s.credentials.provider' to "
                            + "'io.proton.common.object.auth.FileCredentialsProvider', "
                            + "will load credentials from the credentials configuration file. The configuration "
                            + "file format must be in XML format just like hdfs-site.xml.")
                    .version("2.2.0")
                    .build();

    /**
     * 5000 ms, so the credentials file is reloaded about every five seconds.
     */
    public static final DynConfKey<Long> OBJECT_CREDENTIAL_FILE_REFRESH_INTERVAL =
            DynConfKey.longType()
                    .key("fs.%s.credentials.file.refresh.interval")
                    .defaultValue(5000L)
                    .doc("The time interval (in milliseconds) when reload credentials configuration file from disk.")
                    .version("2.2.0")
                    .build();

    /**
     * 0 ms disables retrying. For example, 30000 would allow up to 30 seconds of retries after the
     * first failed read of the credentials file.
     */
    public static final DynConfKey<Long> OBJECT_CREDENTIAL_FILE_REFRESH_MAX_RETRY_DURATION =
            DynConfKey.longType()
                    .key("fs.%s.credentials.file.refresh.max-retry-duration")
                    .defaultValue(0L)
                    .doc("The maximum amount of duration (in milliseconds) that will be spent retrying "
                            + "if read credentials file fail for the first time. "
                            + "Disable retry if set to 0.")
                    .version("2.2.10")
                    .build();

    /**
     * No default is set here. The doc limits the value to the canned ACL names it lists, and
     * requires the caller's role to hold the put-ACL permission on the bucket.
     */
    public static final ConfKey<String> TOS_ACL_DEFAULT =
            ConfKey.stringType()
                    .key("fs.tos.acl.default")
                    .doc(
                            "Set a canned ACL for newly created and copied objects. Value may be 'private', "
                                    + "'public-read', 'public-read-write', 'authenticated-read', "
                                    + "'bucket-owner-read', 'bucket-owner-full-control', 'bucket-owner-entrusted'. "
                                    + "If set, caller IAM role must have 'tos:PutObjectAcl' permission on the bucket.")
                    .version("1.5.3")
                    .build();
    /**
     * Defaults to false. Per the doc, content summaries then come from walking the directory tree
     * rather than from a single headObject call.
     */
    public static final ConfKey<Boolean> TOS_OBJECT_SUMMARY_ENABLE =
            ConfKey.booleanType()
                    .key("fs.tos.summary.server.enabled")
                    .defaultValue(false)
                    .doc(
                            "If enabled this switch, the filesystem's content summary will be retrieved by"
                                    + " calling directorybucket's headObject. Otherwise it will be much slower"
                                    + " since it leverage the typical directory traverse.")
                    .version("2.1.0")
                    .build();
    /**
     * Up to 1024 connections per TOS client by default.
     */
    public static final ConfKey<Integer> TOS_HTTP_MAX_CONNECTIONS =
            ConfKey.intType()
                    .key("fs.tos.http.maxConnections")
                    .defaultValue(1024)
                    .doc("The maximum number of connections to the TOS service that a client can create.")
                    .version("1.2.0")
                    .build();
    /**
     * 60000 ms, one minute of idle time. The TOS HTTP keys use camelCase names ending in Mills,
     * unlike the dash-separated keys elsewhere, so they must be written exactly as shown.
     */
    public static final ConfKey<Integer> TOS_HTTP_IDLE_CONNECTION_TIME_MILLS =
            ConfKey.intType()
                    .key("fs.tos.http.idleConnectionTimeMills")
                    .defaultValue(60000)
                    .doc("The time that a connection thread can be in idle state, larger than which the thread will be terminated.")
                    .version("1.2.0")
                    .build();
    /**
     * 10000 ms, ten seconds to establish a connection to the service.
     */
    public static final ConfKey<Integer> TOS_HTTP_CONNECT_TIMEOUT_MILLS =
            ConfKey.intType()
                    .key("fs.tos.http.connectTimeoutMills")
                    .defaultValue(10000)
                    .doc("The connect timeout that the tos client tries to connect to the TOS service.")
                    .version("1.2.0")
                    .build();
    /**
     * 30000 ms. Per the doc, it is applied inside the TOS client rather than by Proton's own code.
     */
    public static final ConfKey<Integer> TOS_HTTP_READ_TIMEOUT_MILLS =
            ConfKey.intType()
                    .key("fs.tos.http.readTimeoutMills")
                    .defaultValue(30000)
                    .doc(
                            "The reading timeout when reading data from tos. "
                                    + "Note that it is configured for the tos client, not proton.")
                    .version("1.2.0")
                    .build();
    /**
     * 30000 ms, the same as the read timeout, and also applied inside the TOS client per the doc.
     */
    public static final ConfKey<Integer> TOS_HTTP_WRITE_TIMEOUT_MILLS =
            ConfKey.intType()
                    .key("fs.tos.http.writeTimeoutMills")
                    .defaultValue(30000)
                    .doc(
                            "The writing timeout when uploading data to tos. "
                                    + "Note that it is configured for the tos client, not proton.")
                    .version("1.2.0")
                    .build();
    /**
     * Defaults to true.
     */
    public static final ConfKey<Boolean> TOS_HTTP_ENABLE_VERIFY_SSL =
            ConfKey.booleanType()
                    .key("fs.tos.http.enableVerifySSL")
                    .defaultValue(true)
                    .doc("Enables SSL connections to TOS or not.")
                    .version("1.2.0")
                    .build();
    /**
     * The unit is minutes, unlike the millisecond timeouts beside it. The default is 0.
     */
    public static final ConfKey<Integer> TOS_HTTP_DNS_CACHE_TIME_MINUTES =
            ConfKey.intType()
                    .key("fs.tos.http.dnsCacheTimeMinutes")
                    .defaultValue(0)
                    .doc("The timeout (in minutes) of the dns cache used in tos client.")
                    .version("1.2.0")
                    .build();
    /**
     * Defaults to true. The doc's example shows the cost of turning it off: one status call
     * becomes up to three lookups, head('a/b'), then head('a/b/'), then a one-item list.
     */
    public static final ConfKey<Boolean> TOS_GET_FILE_STATUS_ENABLED =
            ConfKey.booleanType()
                    .key("fs.tos.get-file-status.enabled")
                    .defaultValue(true)
                    .doc(
                            "Whether enable tos getFileStatus API or not, which returns the object info directly "
                                    + "in one RPC request, otherwise, might need to send three RPC requests to get "
                                    + "object info. For example, there is a key 'a/b/c' exists in TOS, "
                                    + "and we want to get object status of 'a/b', the GetFileStatus('a/b') will "
                                    + "return the prefix 'a/b/' as a directory object directly. If this property "
                                    + "is disabled, we need to head('a/b') at first, and then head('a/b/'), "
                                    + "and last call list('a/b/', limit=1) to get object info. Using GetFileStatus "
                                    + "API can reduce the RPC call times.")
                    .version("1.9.0")
                    .build();

    /**
     * Deprecated and off by default. It concerns server-side recursive delete for directory
     * buckets.
     */
    @Deprecated
    public static final ConfKey<Boolean> TOS_RMR_SERVER_ENABLED =
            ConfKey.booleanType()
                    .key("fs.tos.rmr.server.enabled")
                    .defaultValue(false)
                    .doc(
                            "Used for directory bucket, whether enable recursive delete capability in TOS "
                                    + "server, which will atomic delete all objects under given dir(inclusive), "
                                    + "otherwise the client will list all sub objects, and then send batch delete "
                                    + "request to TOS to delete dir.")
                    .version("2.0.0")
                    .build();
    /**
     * Deprecated and without a default. The doc string concatenates Version.version at class load
     * to show what the resulting agent text looks like.
     */
    @Deprecated
    public static final ConfKey<String> TOS_USER_AGENT_PREFIX =
            ConfKey.stringType()
                    .key("fs.tos.user.agent.prefix")
                    .doc("The prefix will be used as the product name in TOS SDK. The final user agent pattern will "
                            + "{prefix}/Proton/{proton version}, e.g. the default user agent info is EMR/Proton/" + Version.version)
                    .version("2.1.0")
                    .build();
    /**
     * Defaults to Proton. The doc describes it as the name that identifies which product sent a
     * request.
     */
    public static final ConfKey<String> TOS_USER_AGENT_PRODUCT_NAME =
            ConfKey.stringType()
                    .key("fs.tos.user.agent.product-name")
                    .defaultValue("Proton")
                    .doc("The product name is used to trace which product send the request to tos.")
                    .version("2.3.0")
                    .build();
    /**
     * The default is Version.version, read when this class loads, so unless overridden it reports
     * the version of the running build.
     */
    public static final ConfKey<String> TOS_USER_AGENT_PRODUCT_VERSION =
            ConfKey.stringType()
                    .key("fs.tos.user.agent.product-version")
                    .defaultValue(Version.version)
                    .doc("The product version is used to trace the version of product which send the request to tos.")
                    .version("2.3.0")
                    .build();
    /**
     * No default is set here. The value holds k=v tags, and the doc says malformed tags are
     * ignored.
     */
    public static final ConfKey<String> TOS_USER_AGENT_CUSTOMIZED_TAG =
            ConfKey.stringType()
                    .key("fs.tos.user.agent.customized-tags")
                    .doc("The customized tags will be included in the user agent of tos request. "
                            + "using semicolon as the separator to distinguish different tags, "
                            + "each tag pattern is 'k=v'. The example is 'key1=val1,key2=val2,"
                            + "key3=val3', the invalid tag pattern will be ignored.")
                    .version("2.3.0")
                    .build();


    /**
     * Defaults to PROTON-CHECKSUM. Per the doc, setting COMPOSITE-CRC32C lets checksums be
     * compared against HDFS.
     */
    public static final ConfKey<String> TOS_CHECKSUM_ALGORITHM =
            ConfKey.stringType()
                    .key("fs.tos.checksum-algorithm")
                    .defaultValue("PROTON-CHECKSUM")
                    .doc("The key indicates the name of the tos checksum algorithm. "
                            + "Specify the algorithm name to compare checksums between different storage "
                            + "systems. For example to compare checksums between hdfs and tos, we need to"
                            + " configure the algorithm name to COMPOSITE-CRC32C.")
                    .version("2.1.0")
                    .build();

    /**
     * The default is ChecksumType.CRC64ECMA.name(), the text CRC64ECMA, so it follows the enum
     * constant's name if that name changes. The doc accepts only CRC32C and CRC64ECMA.
     */
    public static final ConfKey<String> TOS_CHECKSUM_TYPE =
            ConfKey.stringType()
                    .key("fs.tos.checksum-type")
                    .defaultValue(ChecksumType.CRC64ECMA.name())
                    .doc("The key indicates how to retrieve file checksum from tos, error will be thrown if"
                            + " the configured checksum type is not supported by tos. The supported checksum types"
                            + " are: CRC32C, CRC64ECMA.")
                    .version("2.1.0")
                    .build();

    /**
     * The filestore counterpart of TOS_CHECKSUM_ALGORITHM, with the same PROTON-CHECKSUM default.
     */
    public static final ConfKey<String> FILESTORE_CHECKSUM_ALGORITHM =
            ConfKey.stringType()
                    .key("fs.filestore.checksum-algorithm")
                    .defaultValue("PROTON-CHECKSUM")
                    .doc("The key indicates the name of the tos checksum algorithm. "
                            + "Specify the algorithm name to satisfy different storage systems. "
                            + "For example, the hdfs style name is COMPOSITE-CRC32 and COMPOSITE-CRC32C.")
                    .version("2.1.0")
                    .build();

    /**
     * The default is ChecksumType.MD5.name(), i.e. MD5, the only type the doc lists as supported.
     */
    public static final ConfKey<String> FILESTORE_CHECKSUM_TYPE =
            ConfKey.stringType()
                    .key("fs.filestore.checksum-type")
                    .defaultValue(ChecksumType.MD5.name())
                    .doc("The key indicates how to retrieve file checksum from filestore, error will be thrown if"
                            + " the configured checksum type is not supported. The supported checksum types"
                            + " are: MD5.")
                    .version("2.1.0")
                    .build();

    /**
     * MetaStore related configuration key
     */
    public static final ConfKey<String> METASTORE_KV_STORE_IMPL =
            ConfKey.stringType()
                    .key("proton.metaserver.metastore.kvstore.impl")
                    .defaultValue("io.proton.core.kv.rocksdb.RocksDBKVStore")
                    .doc("The kv store implementation class which must inherit io.proton.core.kv.KVStore")
                    .version("1.3.0")
                    .build();

    /**
     * The default path comes from PathUtils.defaultDir and is resolved once at class load.
     */
    public static final ConfKey<String> METASTORE_KV_STORE_DATA_DIR =
            ConfKey.stringType()
                    .key("proton.metaserver.metastore.kvstore.rocksdb.data-dir")
                    .defaultValue(PathUtils.defaultDir("metastore-rocksdb-kvstore"))
                    .doc("The directory used for RocksDB instance to store the kv data.")
                    .version("1.3.0")
                    .build();

    /**
     * Arrays.asList() with no arguments gives an empty fixed-size list. RocksDB always has a
     * default column family, so an empty list still leaves one family to store data in.
     */
    public static final ConfKey<List<String>> METASTORE_KV_STORE_COL_FAMILIES =
            ConfKey.listType()
                    .key("proton.metaserver.metastore.kvstore.column-families")
                    .defaultValue(Arrays.asList())
                    .doc("The columns families used to store meta data. There is always a "
                            + "default column family no matter what value of this key.")
                    .version("1.3.0")
                    .build();

    /**
     * RocksDB database options in the library's semicolon-separated key=value form. They create
     * the database and any missing column families on open, allow up to 4 background flush and
     * compaction jobs, keep every table file open with max_open_files=-1, and turn off periodic
     * statistics dumps with stats_dump_period_sec=0.
     */
    public static final String DEFAULT_ROCKSDB_DB_OPTIONS =
            "create_if_missing=true;"
                    + "create_missing_column_families=true;"
                    + "max_background_jobs=4;"
                    + "max_open_files=-1;"
                    + "stats_dump_period_sec=0;";

    /**
     * The default is DEFAULT_ROCKSDB_DB_OPTIONS, a compile-time constant string that is declared
     * just above.
     */
    public static final ConfKey<String> METASTORE_KV_STORE_ROCKSDB_OPTIONS =
            ConfKey.stringType()
                    .key("proton.metaserver.metastore.kvstore.rocksdb.options")
                    .defaultValue(DEFAULT_ROCKSDB_DB_OPTIONS)
                    .doc("String of configuration options string for rocksdb instance")
                    .version("1.9.0")
                    .build();

    /**
     * Per-column-family RocksDB options. They turn off compression and use block-based tables with
     * a bloom filter of 10 bits per key and 16384-byte (16 KiB) blocks. There is a 512 MB block
     * cache split into 2^8 = 256 shards with half kept for high-priority entries, plus a separate
     * 512 MB compressed block cache. Index and filter blocks live in the cache, and
     * write_buffer_size is 268435456 bytes (256 MiB). The braces nest the table-factory settings
     * inside the outer option string.
     */
    public static final String DEFAULT_ROCKSDB_CF_OPTIONS =
            "compression=kNoCompression;"
                    + "block_based_table_factory={"
                    + "filter_policy=bloomfilter:10.0;"
                    + "block_size=16384;"
                    + "block_cache={capacity=512M;num_shard_bits=8;high_pri_pool_ratio=0.5;};"
                    + "block_cache_compressed={capacity=512M;num_shard_bits=8;};"
                    + "cache_index_and_filter_blocks=true};"
                    + "write_buffer_size=268435456";

    /**
     * One %s slot, filled with a column family name, e.g. a family named meta gives
     * kvstore.rocksdb.column-family.meta.options. The key has no proton. prefix. A family without
     * its own entry gets DEFAULT_ROCKSDB_CF_OPTIONS as its default.
     */
    public static final DynConfKey<String> METASTORE_KV_STORE_ROCKSDB_CF_OPTIONS =
            DynConfKey.stringType()
                    .key("kvstore.rocksdb.column-family.%s.options")
                    .defaultValue(DEFAULT_ROCKSDB_CF_OPTIONS)
                    .doc("String of column family configuration options string for rocksdb instance")
                    .version("1.9.0")
                    .build();

    /**
     * 60 * 1000L is 60000 ms. If checks run every DATA_SERVER_CHECK_EXPIRE_INTERVAL (10000 ms), a
     * silent server is marked expired between about 60 and 70 seconds after its last contact.
     */
    public static final ConfKey<Long> DATA_SERVER_EXPIRED_TIMEOUT =
            ConfKey.longType()
                    .key("proton.metaserver.dataserver-expire-timeout")
                    .defaultValue(60 * 1000L)
                    .doc("The max expire timeout in millisecond for data servers. If the data server lost"
                            + " contact for the expire-timeout, it is marked as expired. If it re-connects "
                            + "before session timeout, it can still be alive. Meta server will check it periodically.")
                    .version("2.2.0")
                    .build();

    /**
     * 5 * 60 * 1000L is 300000 ms, five minutes. That is longer than the 60000 ms expire timeout,
     * so with defaults a server is marked expired well before it is removed for good.
     */
    public static final ConfKey<Long> DATA_SERVER_MAX_SESSION_TIMEOUT =
            ConfKey.longType()
                    .key("proton.metaserver.dataserver-max-session-timeout")
                    .defaultValue(5 * 60 * 1000L)
                    .doc("The max session timeout in millisecond for data servers. If the data server lost"
                            + " contact for the session timeout, it is removed permanently. Even if it re-connects "
                            + "later, it will be treated as a new data server. Meta server will check it periodically.")
                    .version("2.1.0")
                    .build();


    /**
     * 10 * 1000L is 10000 ms between expiry checks on the meta server.
     */
    public static final ConfKey<Long> DATA_SERVER_CHECK_EXPIRE_INTERVAL =
            ConfKey.longType()
                    .key("proton.metaserver.dataserver-check-expire-interval")
                    .defaultValue(10 * 1000L)
                    .doc("The time interval (in millisecond) to check whether data server is expired at meta server side.")
                    .version("2.2.0")
                    .build();

    /**
     * ClusterStore related configuration key
     */
    public static final ConfKey<String> CLUSTER_KV_STORE_IMPL =
            ConfKey.stringType()
                    .key("proton.dataserver.cluster.kvstore.impl")
                    .defaultValue("io.proton.core.kv.ProtonKV")
                    .doc("The kv store implementation class for cluster kv store. "
                            + "Each data server will connect to the kv "
                            + "store to store information about the cluster.")
                    .version("2.3.0")
                    .build();

    /**
     * Data server related configuration key
     */
    public static final ConfKey<String> DATA_SERVER_BIND_ADDR =
            ConfKey.stringType()
                    .key("proton.dataserver.bind-address")
                    .defaultValue("0.0.0.0")
                    .doc("Data server bind address, use '0.0.0.0' in production.")
                    .version("1.3.0")
                    .build();

    /**
     * 10200 is the data transfer port. DATA_SERVER_IPC_PORT below reads this field in its doc
     * text, so this field must stay declared above it.
     */
    public static final ConfKey<Integer> DATA_SERVER_PORT =
            ConfKey.intType()
                    .key("proton.dataserver.port")
                    .defaultValue(10200)
                    .doc("Data server listen port to transfer data.")
                    .version("1.3.0")
                    .build();

    /**
     * 10210, which mirrors the 10110 HTTP port of the meta server in the 102xx range.
     */
    public static final ConfKey<Integer> DATA_SERVER_HTTP_PORT =
            ConfKey.intType()
                    .key("proton.dataserver.http.port")
                    .defaultValue(10210)
                    .doc("Data server's http web server listen port.")
                    .version("1.4.0")
                    .build();

    /**
     * The doc text calls DATA_SERVER_PORT.key() during class initialisation. This only compiles
     * because DATA_SERVER_PORT is declared earlier; moved below, the simple-name read would be an
     * illegal forward reference.
     */
    public static final ConfKey<Integer> DATA_SERVER_IPC_PORT =
            ConfKey.intType()
                    .key("proton.dataserver.ipc.port")
                    .defaultValue(10220)
                    .doc(
                            "Data server's ipc server listen port to handle data control requests. "
                                    + "Data transferring will be forward to "
                                    + DATA_SERVER_PORT.key()
                                    + " rather than this one.")
                    .version("1.6.0")
                    .build();

    /**
     * 10230. Each entry of TOPOLOGY_LOOKUP_ADDRESSES is expected to use this port.
     */
    public static final ConfKey<Integer> DATA_SERVER_ADMIN_PORT =
            ConfKey.intType()
                    .key("proton.dataserver.admin.port")
                    .defaultValue(10230)
                    .doc("Data server's admin server listen port to handle admin requests.")
                    .version("2.3.0")
                    .build();

    /**
     * 3L * 1000L is 3000 ms between heartbeats, so about 20 heartbeats fall within the meta
     * server's 60000 ms expire timeout.
     */
    public static final ConfKey<Long> DATA_SERVER_TICK_TIME =
            ConfKey.longType()
                    .key("proton.dataserver.tick-time")
                    .defaultValue(3L * 1000L)
                    .doc(
                            "The tick time (in millisecond) to send heartbeat message to meta server for "
                                    + "keeping data server alive.")
                    .version("1.3.0")
                    .build();

    /**
     * 2 * 60 * 1000L is 120000 ms, a two-minute master lease.
     */
    public static final ConfKey<Long> DATA_SERVER_MASTER_EXPIRE_TIME =
            ConfKey.longType()
                    .key("proton.dataserver.master-expire-time")
                    .defaultValue(2 * 60 * 1000L)
                    .doc("The expire time (in millisecond) to expire the master lease.")
                    .version("2.3.0")
                    .build();

    /**
     * 20L * 1000L is 20000 ms between master checks. Six check rounds span one 120000 ms lease.
     */
    public static final ConfKey<Long> DATA_SERVER_MASTER_CHECK_ROUND_TIME =
            ConfKey.longType()
                    .key("proton.dataserver.master-check-round-time")
                    .defaultValue(20L * 1000L)
                    .doc("The round time (in millisecond) to check the master is expired or not.")
                    .version("2.3.0")
                    .build();

    /**
     * Defaults to true, so the NIO transfer path is used unless it is turned off.
     */
    public static final ConfKey<Boolean> DATA_SERVER_TRANSFER_IO_ENABLED =
            ConfKey.booleanType()
                    .key("proton.dataserver.transfer-io.enabled")
                    .defaultValue(true)
                    .doc("Enable the Java NIO transfer IO to speed the bytes transferring.")
                    .version("1.5.0")
                    .build();

    /**
     * The default is the class name CacheBlockIO as a plain string. It is not resolved here, so a
     * wrong name is not caught in this declaration.
     */
    public static final ConfKey<String> DATA_SERVER_BLOCK_IO_IMPL =
            ConfKey.stringType()
                    .key("proton.dataserver.blockio.impl")
                    .defaultValue("io.proton.core.data.io.CacheBlockIO")
                    .doc("The BlockIO implementation class to read the requested block bytes")
                    .version("1.3.0")
                    .build();

    /**
     * Defaults to true, which keeps block loading into the cache off the read path.
     */
    public static final ConfKey<Boolean> DATA_SERVER_BLOCK_IO_ASYNC_CACHE =
            ConfKey.booleanType()
                    .key("proton.dataserver.blockio.async-cache")
                    .defaultValue(true)
                    .doc("True to load block into block cache asynchronously, which cloud speed the read "
                            + "performance by decoupling read path and cache loader.")
                    .version("1.5.0")
                    .build();

    /**
     * Counted in entries, not bytes. 2048 entries × 262272 bytes each is 537133056 bytes, about
     * 512 MiB, for 64 MiB blocks with 1024-byte chunks and 4-byte checksums.
     */
    public static final ConfKey<Long> MAX_BLOCK_META_CACHE_SIZE =
            ConfKey.longType()
                    .key("proton.dataserver.max-block-meta-cache-size")
                    .defaultValue(2048L)
                    .doc(
                            "The maximum block meta count that will be cached in memory for avoiding random seek and "
                                    + "read in local disk,"
                                    + "For the default 64MB block size, the block meta byte size will be 64MB/1024(chunk size) * 4 "
                                    + "(checksum  byte) + 128(fixed-size trailer)=262272B, then for default 2048 "
                                    + "max-block-meta-cache-size, it will occupy"
                                    + "2048 * 262272B ~ 512MB for block meta cache.")
                    .version("1.4.0")
                    .build();

    /**
     * 128 chunks per packet. At the 1024-byte chunk size used in the MAX_BLOCK_META_CACHE_SIZE
     * example, that is 131072 bytes (128 KiB) of data per packet.
     */
    public static final ConfKey<Integer> DATA_SERVER_CHUNKS_IN_PACKET =
            ConfKey.intType()
                    .key("proton.dataserver.chunks-in-packet")
                    .defaultValue(128)
                    .doc("The number of chunks in a packet.")
                    .version("1.3.0")
                    .build();

    /**
     * 60 * 1000 is 60000 ms. The doc of CLIENT_DATA_CONN_POOL_TTL requires that key's value to
     * stay below this one.
     */
    public static final ConfKey<Integer> DATA_SERVER_SOCKET_READ_TIMEOUT_MS =
            ConfKey.intType()
                    .key("proton.dataserver.io.socket.read-timeout-ms")
                    .defaultValue(60 * 1000)
                    .doc("The timeout for the socket reading")
                    .version("1.3.0")
                    .build();

    /**
     * 240 * 1000 is 240000 ms, four minutes, four times the socket read timeout.
     */
    public static final ConfKey<Integer> DATA_SERVER_SOCKET_WRITE_TIMEOUT_MS =
            ConfKey.intType()
                    .key("proton.dataserver.io.socket.write-timeout-ms")
                    .defaultValue(240 * 1000)
                    .doc("The timeout for the socket writing")
                    .version("1.4.0")
                    .build();

    /**
     * At most 4096 transfer threads.
     */
    public static final ConfKey<Integer> DATA_SERVER_MAX_TRANSFER_THREADS =
            ConfKey.intType()
                    .key("proton.dataserver.io.max-transfer-threads")
                    .defaultValue(4096)
                    .doc("The max size of thread pool to transfer bytes from backend filesystem to client.")
                    .version("1.4.0")
                    .build();

    /**
     * The default path comes from PathUtils.defaultDir("dsmeta") and is resolved once at class
     * load.
     */
    public static final ConfKey<String> DATA_SERVER_META_DIR =
        ConfKey.stringType()
            .key("proton.dataserver.meta.dir")
            .defaultValue(PathUtils.defaultDir("dsmeta"))
            .doc("The disk directory used for storing the metadata of data server. e.g. data server id.")
            .version("2.2.0")
            .build();

    /**
     * A class name string. Its doc requires a BlockCache subtype.
     */
    public static final ConfKey<String> BLOCK_CACHE_IMPL =
            ConfKey.stringType()
                    .key("proton.dataserver.blockcache.impl")
                    .defaultValue("io.proton.core.data.cache.disk.MultiDiskBlockCache")
                    .doc("The block cache implementation class which must inherit io.proton.core.data.cache"
                            + ".disk.BlockCache")
                    .version("1.3.0")
                    .build();

    /**
     * 32 * 1024 * 1024L is 33554432 bytes, 32 MiB of off-heap memory.
     */
    public static final ConfKey<Long> MAX_MEM_CACHE_SIZE =
            ConfKey.longType()
                    .key("proton.dataserver.blockcache.mem.max-cache.size")
                    .defaultValue(32 * 1024 * 1024L)
                    .doc("Max off-heap cache size for the MemBlockCache.")
                    .version("1.4.0")
                    .build();

    /**
     * 256 * 1024 * 1024L is 268435456 bytes shared by all disks. With two dirs and a data-dirs
     * ratio of 0.5,0.5, each disk cache gets 134217728 bytes.
     */
    public static final ConfKey<Long> MAX_BLOCK_CACHE_SIZE =
            ConfKey.longType()
                    .key("proton.dataserver.blockcache.max-cache-size")
                    .defaultValue(256 * 1024 * 1024L)
                    .doc("Max cache size for whole MultiDiskBlockCache, each DiskBlockCache will use a "
                            + "certain percentage of this value as its own max-cache-size.")
                    .version("1.3.0")
                    .build();

    /**
     * 0.90 with the 256 MiB default means eviction starts once use passes about 230.4 MiB. With
     * MIN_BLOCK_CACHE_USED_RATIO at 0.85, it stops below about 217.6 MiB.
     */
    public static final ConfKey<Double> MAX_BLOCK_CACHE_USED_RATIO =
            ConfKey.doubleType()
                    .key("proton.dataserver.blockcache.max-used-ratio")
                    .defaultValue(0.90)
                    .doc("The max block cache used ratio, the block cache will be evicted by block access "
                            + "time once the used ratio is greater than max used ratio.")
                    .version("1.3.0")
                    .build();

    /**
     * Must stay below MAX_BLOCK_CACHE_USED_RATIO for the start and stop points to differ. The
     * defaults, 0.85 and 0.90, leave a five-point gap.
     */
    public static final ConfKey<Double> MIN_BLOCK_CACHE_USED_RATIO =
            ConfKey.doubleType()
                    .key("proton.dataserver.blockcache.min-used-ratio")
                    .defaultValue(0.85)
                    .doc("The min block cache used ratio block cache manger will stop evict block once"
                            + " the used ratio of block cache is less than min used ratio.")
                    .version("1.3.0")
                    .build();

    /**
     * 0.05 with the 256 MiB default means new blocks are refused once less than about 12.8 MiB
     * (13421772.8 bytes) is free.
     */
    public static final ConfKey<Double> BLOCK_CACHE_RESERVED_RATIO =
            ConfKey.doubleType()
                    .key("proton.dataserver.blockcache.reserved-ratio")
                    .defaultValue(0.05)
                    .doc("Reserved space ratio to prevent the block cache being full, will reject to "
                            + "add more blocks if remaining size divide max cache size is less than the value.")
                    .version("1.3.0")
                    .build();

    /**
     * A class name string. Its doc requires an Evictor subtype.
     */
    public static final ConfKey<String> BLOCK_CACHE_EVICTOR_IMPL =
            ConfKey.stringType()
                    .key("proton.dataserver.blockcache.evictor.impl")
                    .defaultValue("io.proton.core.data.cache.DefaultEvictor")
                    .doc("Block cache evictor implementation class which must inherit "
                            + "io.proton.core.data.cache.Evictor")
                    .version("1.3.0")
                    .build();

    /**
     * Defaults to true, so eviction runs asynchronously unless it is turned off.
     */
    public static final ConfKey<Boolean> BLOCK_CACHE_ASYNC_EVICTION =
            ConfKey.booleanType()
                    .key("proton.dataserver.blockcache.async-eviction")
                    .defaultValue(true)
                    .doc("Whether to enable async evict block operation or not.")
                    .version("1.3.0")
                    .build();

    /**
     * The default is an immutable one-element list from PathUtils.defaultDir. Several dirs are
     * given comma separated, and each one lines up by position with an entry of
     * BLOCK_CACHE_DATA_DIRS_RATIO.
     */
    public static final ConfKey<List<String>> BLOCK_CACHE_DISK_DATA_DIRS =
            ConfKey.listType()
                    .key("proton.dataserver.blockcache.disk.data-dirs")
                    .defaultValue(ImmutableList.of(PathUtils.defaultDir("DiskBlockCache")))
                    .doc("The disk directories used for storing cache data. We can configure multiple "
                            + "disks or directories with comma separator, e.g. /data01/block,/data02/block")
                    .version("1.3.0")
                    .build();

    /**
     * Declared as a string key rather than listType, so the comma separated ratios arrive as one
     * string. Per the doc, the entries must match the dir count and sum to 1, e.g. 0.7,0.3 for two
     * dirs.
     */
    public static final ConfKey<String> BLOCK_CACHE_DATA_DIRS_RATIO =
            ConfKey.stringType()
                    .key("proton.dataserver.blockcache.data-dirs-ratio")
                    .defaultValue("")
                    .doc("The percentages of all disks in max-cache-size, using comma as the separator, "
                            + "e.g. 0.5,0.5. The percentage list size should equal to the count of data "
                            + "dirs, and the the sum of data dir ratio should equal to 1.")
                    .version("1.3.0")
                    .build();

    /**
     * max(2, cores), computed once at class load.
     */
    public static final ConfKey<Integer> BLOCK_CACHE_FLUSH_THREADS =
            ConfKey.intType()
                    .key("proton.dataserver.blockcache.flush-threads")
                    .defaultValue(Math.max(2, Runtime.getRuntime().availableProcessors()))
                    .doc("The count of flush thread which will flush block cache data to disk.")
                    .version("1.3.0")
                    .build();

    /**
     * 5 retries per block flush to disk.
     */
    public static final ConfKey<Integer> BLOCK_CACHE_MAX_RETRY_TIMES =
            ConfKey.intType()
                    .key("proton.dataserver.blockcache.max-retry-times")
                    .defaultValue(5)
                    .doc("The max retry times of flush block data to disk.")
                    .version("1.3.0")
                    .build();

    /**
     * A class name string, defaulting to TwoQ. The proton.pagecache.twoq L1 and L2 min-access keys
     * below carry that policy's name.
     */
    public static final ConfKey<String> CACHE_POLICY_IMPL =
            ConfKey.stringType()
                    .key("proton.dataserver.cache.policy.impl")
                    .defaultValue("io.proton.cache.policy.TwoQ")
                    .doc("The cache policy implementation class which need inherit "
                            + "io.proton.cache.policy.CachePolicy.")
                    .version("1.9.0")
                    .build();

    /**
     * 4 * 1024 * 1024 is 4194304 bytes (4 MiB). The doc reads NsConfKeys.NS_BLOCK_SIZE.key(),
     * which initialises NsConfKeys during this class's own initialisation. The block size must be
     * a multiple of this; for example, a 64 MiB block holds 16 pages.
     */
    public static final ConfKey<Integer> BLOCK_PAGE_SIZE =
            ConfKey.intType()
                    .key("proton.dataserver.cache.page-size")
                    .defaultValue(4 * 1024 * 1024)
                    .doc("The size of page which is the basic cached unit of the block."
                            + NsConfKeys.NS_BLOCK_SIZE.key() + " must be divisible by this value.")
                    .version("1.9.0")
                    .build();

    /**
     * max(2, cores / 2) with integer division. 3 cores give 1, which is raised to 2; 16 cores give
     * 8.
     */
    public static final ConfKey<Integer> BLOCK_PAGE_ASYNC_THREADS =
            ConfKey.intType()
                    .key("proton.dataserver.cache.async-threads")
                    .defaultValue(Math.max(2, Runtime.getRuntime().availableProcessors() / 2))
                    .doc("The number of threads to asynchronously cache page")
                    .version("2.0.0")
                    .build();

    /**
     * Proton KVStore related configurations
     */
    public static final ConfKey<String> PAGE_CACHE_KV_STORE_IMPL =
            ConfKey.stringType()
                    .key("proton.pagecache.kvstore.impl")
                    .defaultValue("io.proton.core.kv.rocksdb.RocksDBKVStore")
                    .doc("The kv store implementation class which must inherit io.proton.core.kv.KVStore")
                    .version("1.3.0")
                    .build();

    /**
     * A directory name rather than a full path, as the data-dir-name suffix of the key says.
     */
    public static final ConfKey<String> PAGE_CACHE_KV_STORE_DATA_DIR =
            ConfKey.stringType()
                    .key("proton.pagecache.kvstore.rocksdb.data-dir-name")
                    .defaultValue("pagecache-meta")
                    .doc("The directory's name which is used for RocksDB instance to store the kv data.")
                    .version("2.2.0")
                    .build();

    /**
     * The same option text as DEFAULT_ROCKSDB_DB_OPTIONS, but written out literally, so editing
     * that constant leaves this default unchanged.
     */
    public static final ConfKey<String> PAGE_CACHE_KV_STORE_ROCKSDB_OPTIONS =
            ConfKey.stringType()
                    .key("proton.pagecache.kvstore.rocksdb.options")
                    .defaultValue(
                            "create_if_missing=true;"
                                    + "create_missing_column_families=true;"
                                    + "max_background_jobs=4;"
                                    + "max_open_files=-1;"
                                    + "stats_dump_period_sec=0;")
                    .doc("String of configuration options string for rocksdb instance")
                    .version("1.9.0")
                    .build();

    /**
     * Proton PageStore related configurations
     */
    public static final ConfKey<Integer> PAGE_CACHE_PAGE_SIZE =
            ConfKey.intType()
                    .key("proton.pagecache.page-size")
                    .defaultValue(1024 * 1024)
                    .doc("The page size for page cache, default: 1048576 (1MB).")
                    .version("1.9.0")
                    .build();


    /**
     * A key needs at least 2 accesses before it may enter L1.
     */
    public static final ConfKey<Integer> PAGE_CACHE_POLICY_L1_MIN_ACCESS =
            ConfKey.intType()
                    .key("proton.pagecache.twoq.l1.min-access")
                    .defaultValue(2)
                    .doc("The min accessed times for a key to be allowed to add to L1 cache, default: 2.")
                    .version("2.0.0")
                    .build();

    /**
     * Requires 3 accesses for L2, one more than the L1 threshold.
     */
    public static final ConfKey<Integer> PAGE_CACHE_POLICY_L2_MIN_ACCESS =
            ConfKey.intType()
                    .key("proton.pagecache.twoq.l2.min-access")
                    .defaultValue(3)
                    .doc("The min accessed times for a key to be allowed to add to L2 cache, default: 3")
                    .version("2.0.0")
                    .build();

    /**
     * At most 128 keys per eviction round.
     */
    public static final ConfKey<Integer> PAGE_CACHE_MAX_EVICT_KEYS =
            ConfKey.intType()
                    .key("proton.pagecache.evictor.max-keys")
                    .defaultValue(128)
                    .doc("The max keys to evict for each eviction lifecycle.")
                    .version("1.9.0")
                    .build();
    /**
     * availableProcessors() with no lower bound, unlike the max(2, …) pool sizes, so a 1-core host
     * gets one evictor worker.
     */
    public static final ConfKey<Integer> PAGE_CACHE_EVICTOR_WORKERS =
            ConfKey.intType()
                    .key("proton.pagecache.evictor.workers")
                    .defaultValue(Runtime.getRuntime().availableProcessors())
                    .doc("The worker thread number to run evict tasks, default: CPU cores.")
                    .version("1.9.0")
                    .build();

    /**
     * 128 * 1024 * 1024L is 134217728 bytes (128 MiB). As a compile-time constant it is ready
     * before PAGE_CACHE_STORE_OPTIONS uses it in both its default and its doc.
     */
    public static final long DEFAULT_REGION_SIZE = 128 * 1024 * 1024L;
    /**
     * 512 * 1024 * 1024L is 536870912 bytes (512 MiB), four times DEFAULT_REGION_SIZE.
     */
    public static final long DEFAULT_MAX_CAPACITY = 512 * 1024 * 1024L;

    /**
     * Each list entry is one store's option string built by storeOptions. The default has two
     * entries, for the pagecache0 and pagecache1 dirs from PathUtils.defaultDir, each 536870912
     * bytes with 134217728-byte regions, 1 GiB in total. The doc is formatted once at class load
     * from the same two constants.
     */
    public static final ConfKey<List<String>> PAGE_CACHE_STORE_OPTIONS =
            ConfKey.listType()
                    .key("proton.pagecache.store.options")
                    .defaultValue(
                            ImmutableList.of(
                                    storeOptions(PathUtils.defaultDir("pagecache0"), DEFAULT_MAX_CAPACITY, DEFAULT_REGION_SIZE),
                                    storeOptions(PathUtils.defaultDir("pagecache1"), DEFAULT_MAX_CAPACITY, DEFAULT_REGION_SIZE)))
                    .doc(
                            String.format(
                                    "The page cache's store options, default is "
                                            + "'uri=file:///tmp/pagecache0;maxCapacity=%s;regionSize=%s,"
                                            + "uri=file:///tmp/pagecache1;maxCapacity=%s;regionSize=%s'",
                                    DEFAULT_MAX_CAPACITY, DEFAULT_REGION_SIZE, DEFAULT_MAX_CAPACITY, DEFAULT_REGION_SIZE))
                    .version("1.9.0")
                    .build();

    public static String storeOptions(String dataDir, long maxCap, long regionSize) {
        // The long arguments print in plain decimal through %s, with no unit suffix.
        return String.format("uri=file://%s;maxCapacity=%s;regionSize=%s", dataDir, maxCap, regionSize);
    }


    /**
     * Proton Client Data related configurations, such as socket timeout
     */
    public static final ConfKey<Integer> CLIENT_DATA_CONNECT_TIMEOUT_MS =
            ConfKey.intType()
                    .key("proton.client.data.connect-timeout-ms")
                    .defaultValue(100)
                    .doc("The timeout for proton client to connect proton data server")
                    .version("2.1.0")
                    .build();

    /**
     * 60000 ms, the same as the data server's socket read timeout.
     */
    public static final ConfKey<Integer> CLIENT_DATA_READ_TIMEOUT_MS =
            ConfKey.intType()
                    .key("proton.client.data.read-timeout-ms")
                    .defaultValue(60 * 1000)
                    .doc("The timeout for the data reading")
                    .version("1.3.0")
                    .build();

    /**
     * 60000 ms on the client, while the data server's own write timeout defaults to 240000 ms.
     */
    public static final ConfKey<Integer> CLIENT_DATA_WRITE_TIMEOUT_MS =
        ConfKey.intType()
            .key("proton.client.data.write-timeout-ms")
            .defaultValue(60 * 1000)
            .doc("The timeout for the data writing")
            .version("1.9.0")
            .build();

    /**
     * Up to 256 pooled data connections per node.
     */
    public static final ConfKey<Integer> CLIENT_DATA_CONN_POOL_SIZE =
            ConfKey.intType()
                    .key("proton.client.data.conn-pool-size")
                    .defaultValue(256)
                    .doc("The max connections from one node to all other nodes for data reading.")
                    .version("1.5.0")
                    .build();

    /**
     * 10 * 1000 is 10000 ms. The doc reads DATA_SERVER_SOCKET_READ_TIMEOUT_MS.key(), so that field
     * must stay declared above this one. With defaults, 10000 ms stays below that key's 60000 ms.
     */
    public static final ConfKey<Integer> CLIENT_DATA_CONN_POOL_TTL =
            ConfKey.intType()
                    .key("proton.client.data.conn-pool-ttl")
                    .defaultValue(10 * 1000)
                    .doc("The max expire time in milliseconds for data connection cached. "
                            + "This value should be less than " + DATA_SERVER_SOCKET_READ_TIMEOUT_MS.key())
                    .version("1.5.0")
                    .build();

    /**
     * Holds up to 2048 entries of cached ranges.
     */
    public static final ConfKey<Integer> CLIENT_DATA_CACHE_SIZE_FOR_CACHED_RANGES =
            ConfKey.intType()
                    .key("proton.client.data.cache-size-for-cached-ranges")
                    .defaultValue(2048)
                    .doc("The size of the cache to cache the block's cached ranges")
                    .version("2.2.0")
                    .build();
    /**
     * 60 * 1000L is 60000 ms before a cached-range entry expires.
     */
    public static final ConfKey<Long> CLIENT_DATA_EXPIRE_TIME_FOR_CACHED_RANGES =
            ConfKey.longType()
                    .key("proton.client.data.expire-time-for-cached-ranges")
                    .defaultValue(60 * 1000L)
                    .doc("The expire time (in millisecond) of the cached block's cached ranges.")
                    .version("2.2.0")
                    .build();

    /**
     * The core count read at class load.
     */
    public static final ConfKey<Integer> CLIENT_DATA_ASYNC_CACHE_THREADS =
            ConfKey.intType()
                    .key("proton.client.data.async-cache.threads")
                    .defaultValue(Math.max(1, Runtime.getRuntime().availableProcessors()))
                    .doc("The size of thread pool used for async notify server side cache data.")
                    .version("2.2.0")
                    .build();

    /**
     * 1024 * 1024L is 1048576 bytes. By the doc's rule, a forward seek of 512 KiB reads through,
     * while a 4 MiB seek closes the stream and reopens it at the target.
     */
    public static final ConfKey<Long> CLIENT_FORWARD_SEEK_LIMIT =
            ConfKey.longType()
                    .key("proton.client.inputstream.forward-seek-limit")
                    .defaultValue(1024 * 1024L)
                    .doc("The max seekable bytes in the input stream. Values larger than this "
                            + "will cause the stream be closed and reopen at the target pos.")
                    .version("1.3.0")
                    .build();

    /**
     * Defaults to true, so a failed read moves on to another replica or to the raw reader, as the
     * doc describes.
     */
    public static final ConfKey<Boolean> ENABLE_CLIENT_FALLBACK =
            ConfKey.booleanType()
                    .key("proton.client.fallback.enabled")
                    .defaultValue(true)
                    .doc("Enable client fallback means once client failed to read data from one data server. "
                            + "it will fallback to next available data server if there are multiple block "
                            + "replications, or fallback to the raw block reader which read data from "
                            + "backend fs directly.")
                    .version("1.5.0")
                    .build();

    /**
     * Proton RPC related configurations, for both client and server
     */
    public static final ConfKey<Integer> CLIENT_RPC_TIMEOUT =
            ConfKey.intType()
                    .key("proton.rpc.client.timeout-ms")
                    .defaultValue(Integer.MAX_VALUE)
                    .doc("The timeout for a rpc call in milli-seconds.")
                    .version("1.3.0")
                    .build();

    /**
     * Defaults to false, so server exceptions are not passed to the client.
     */
    public static final ConfKey<Boolean> CLIENT_RPC_DEBUG =
            ConfKey.booleanType()
                    .key("proton.rpc.client.debug.enabled")
                    .defaultValue(false)
                    .doc("If enabled, the server exception (if there is) will be passed to the client side.")
                    .version("1.3.0")
                    .build();

    /**
     * 1 connection per target node by default.
     */
    public static final ConfKey<Integer> RPC_CLIENT_MAX_CONNS_PER_ROUTE =
            ConfKey.intType()
                    .key("proton.rpc.client.pool.max-connections-per-route")
                    .defaultValue(1)
                    .doc("The max connections that connect to a target node.")
                    .version("1.3.0")
                    .build();

    /**
     * 120 * 1000L is 120000 ms, two minutes idle before a connection is closed.
     */
    public static final ConfKey<Long> RPC_CLIENT_CONN_IDLE_TIME_MS =
            ConfKey.longType()
                    .key("proton.rpc.client.pool.connection-idle-time-ms")
                    .defaultValue(120 * 1000L)
                    .doc("The time that a RPC connection can be in idle state, larger than which the "
                            + "connection will be closed.")
                    .version("2.0.0")
                    .build();

    /**
     * 100 ms, the same as CLIENT_DATA_CONNECT_TIMEOUT_MS.
     */
    public static final ConfKey<Integer> RPC_CLIENT_CONNECT_TIMEOUT_MS =
            ConfKey.intType()
                    .key("proton.rpc.client.connect-timeout-ms")
                    .defaultValue(100)
                    .doc("The socket timeout to setup an RPC connection in milli-seconds.")
                    .version("2.2.0")
                    .build();

    /**
     * 3 call queues by default.
     */
    public static final ConfKey<Integer> RPC_SERVER_CALL_QUEUES_NUM =
            ConfKey.intType()
                    .key("proton.rpc.server.call-queues.num")
                    .defaultValue(3)
                    .doc("The number of the call processing queues at server side.")
                    .version("1.3.0")
                    .build();

    /**
     * 100 calls per queue. If each of the 3 default queues holds this many, 300 calls can wait at
     * once before new calls fail.
     */
    public static final ConfKey<Integer> RPC_SERVER_CALL_QUEUES_LENGTH =
            ConfKey.intType()
                    .key("proton.rpc.server.call-queue.length")
                    .defaultValue(100)
                    .doc("The length of the call processing queue at server side. If the call queue is full "
                            + "(which means the server is too busy to process the call), the rpc will get failed.")
                    .version("1.3.0")
                    .build();

    /**
     * 20 runner threads by default.
     */
    public static final ConfKey<Integer> RPC_SERVER_RUNNER_THREADS =
            ConfKey.intType()
                    .key("proton.rpc.server.runner.threads")
                    .defaultValue(20)
                    .doc("The processing threads that handle the call.")
                    .version("1.3.0")
                    .build();

    /**
     * Deprecated. The doc of both the data and meta event loop keys below names it as their
     * fallback, and all three default to 4.
     */
    @Deprecated
    public static final ConfKey<Integer> RPC_CLIENT_NETTY_EVENT_LOOP_NUM =
            ConfKey.intType()
                    .key("proton.rpc.client.netty.eventloop-num")
                    .defaultValue(4)
                    .doc("The number of threads for an event loop group in the netty client.")
                    .version("1.3.0")
                    .build();

    /**
     * 4 threads for data operations. The doc names the deprecated shared key as its fallback.
     */
    public static final ConfKey<Integer> RPC_CLIENT_DATA_NETTY_EVENT_LOOP_NUM =
            ConfKey.intType()
                    .key("proton.rpc.client.data.netty.eventloop-num")
                    .defaultValue(4)
                    .doc("The number of netty client threads used by data operations. If not set, use "
                            + "'proton.rpc.client.netty.eventloop-num' instead for compatibility.")
                    .version("1.9.0")
                    .build();

    /**
     * 4 threads for meta operations, with the same fallback as the data key.
     */
    public static final ConfKey<Integer> RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM =
            ConfKey.intType()
                    .key("proton.rpc.client.meta.netty.eventloop-num")
                    .defaultValue(4)
                    .doc("The number of netty client threads used by meta operations. If not set, use "
                            + "'proton.rpc.client.netty.eventloop-num' instead for compatibility.")
                    .version("1.9.0")
                    .build();

    /**
     * 1 thread for admin traffic with the metaserver, below the 4 used for data and meta.
     */
    public static final ConfKey<Integer> RPC_CLIENT_META_ADMIN_NETTY_EVENT_LOOP_NUM =
        ConfKey.intType()
            .key("proton.rpc.client.meta-admin.netty.eventloop-num")
            .defaultValue(1)
            .doc("The number of netty client threads used by admin operation with metaserver.")
            .version("1.9.0")
            .build();

    /**
     * 3 retries by default.
     */
    public static final ConfKey<Integer> CLIENT_RPC_MAX_RETRIES =
            ConfKey.intType()
                    .key("proton.rpc.client.max-retries")
                    .defaultValue(3)
                    .doc("The maximum retry times about sending rpc request to metaserver or dataserver if "
                            + "receive the retryable exception. e.g. TimeoutException, IOException, "
                            + "RemoteException with INTERNAL_ERROR, BACKEND_FS_ERR codes, etc.")
                    .version("1.8.0")
                    .build();

    /**
     * metric sink
     */
    public static final ConfKey<List<String>> METRICS_SINKS =
            ConfKey.listType()
                    .key("proton.metrics.sinks")
                    .defaultValue(Collections.singletonList("io.proton.common.metric.sink.JmxSink"))
                    .doc("The metric sink implementation classes which must inherit io.proton.common.metric.sink.Sink")
                    .version("1.4.0")
                    .build();

    /**
     * Volc OpenAPI related configuration
     */
    public static final ConfKey<String> VOLC_OPEN_API_HOST =
            ConfKey.stringType()
                    .key("fs.volc.openapi.host")
                    .defaultValue("open.volcengineapi.com")
                    .doc("The host of open API.")
                    .version("2.1.0")
                    .build();

    /**
     * The default is a fixed region string. Per the doc, it may need to match the region of the
     * service reached after assuming a role.
     */
    public static final ConfKey<String> VOLC_OPEN_API_REGION =
            ConfKey.stringType()
                    .key("fs.volc.openapi.region")
                    .defaultValue("cn-beijing")
                    .doc("The region of volc open API. It might depend on the region of the volc service "
                            + "will be accessed after assuming role.")
                    .version("2.1.0")
                    .build();

    /**
     * 5000 ms to connect.
     */
    public static final ConfKey<Integer> VOLC_OPEN_API_CONNECTION_TIMEOUT =
            ConfKey.intType()
                    .key("fs.volc.openapi.connection-timeout")
                    .defaultValue(5000)
                    .doc("The connection timeout(ms) during connecting volc open api.")
                    .version("2.1.0")
                    .build();

    /**
     * 5000 ms socket timeout.
     */
    public static final ConfKey<Integer> VOLC_OPEN_API_SOCKET_TIMEOUT =
            ConfKey.intType()
                    .key("fs.volc.openapi.socket-timeout")
                    .defaultValue(5000)
                    .doc("The socket timeout(ms) during connecting volc open api.")
                    .version("2.1.0")
                    .build();

    /**
     * 2 attempts by default.
     */
    public static final ConfKey<Integer> VOLC_OPEN_API_MAX_ATTEMPTS =
            ConfKey.intType()
                    .key("fs.volc.openapi.max-attempts")
                    .defaultValue(2)
                    .doc("The max attempts if sending request to sts failed.")
                    .version("2.1.0")
                    .build();

    /**
     * Volc STS related configuration
     */
    public static final ConfKey<String> TOS_CREDENTIAL_STS_IAM_ROLE_TRN =
            ConfKey.stringType()
                    .key("fs.tos.credential.sts.iam-role-trn")
                    .doc("The trn(The unique Resource Name) of IAM role which will been assumed by service "
                            + "account. The valid format should be trn:iam::accountId:role/roleName")
                    .version("2.1.0")
                    .build();

    /**
     * 3600 seconds, one hour. The unit is seconds here, unlike the millisecond durations elsewhere
     * in this class.
     */
    public static final ConfKey<Integer> TOS_CREDENTIAL_STS_TOKEN_TIME_TO_LIVE =
            ConfKey.intType()
                    .key("fs.tos.credential.sts.token.time-to-live")
                    .defaultValue(3600)
                    .doc("The active live time(sec) of assumed session token")
                    .version("2.1.0")
                    .build();


    /**
     * A class name given as a string, for the implementation that checks permissions.
     */
    public static final ConfKey<String> AUTHORIZER_IMPL =
            ConfKey.stringType()
                    .key("proton.authorizer.impl")
                    .defaultValue("")
                    .doc("ProtonAuthorizer implementation to check permission.")
                    .version("2.1.1")
                    .build();

    /**
     * Proton Job committer configuration
     */
    public static final ConfKey<String> JOB_COMMITTER_MANIFEST_FILE_PATH =
            ConfKey.stringType()
                    .key("proton.job.committer.manifest.file-path")
                    .doc("Proton manifest file path. If value exists, job committer will write the written files list to this file.")
                    .version("2.3.0")
                    .build();

    /**
     * Proton Magic Committer.
     */
    public static final ConfKey<Boolean> MAGIC_FILE_DATA_LENGTH_MAKER_ENABLED =
            ConfKey.booleanType()
                    .key("proton.job.committer.magic-file.data-length-maker.enabled")
                    .defaultValue(false)
                    .doc("Whether to enable the data length maker feature for magic files during job commit, " +
                            "in order to the Spark statistics tracking correctly assess the size of the uploaded files. " +
                            "When activated, it generates magic file that include tag 'header.x-hadoop-s3a-magic-data-length' " +
                            "indicates the length of the data written.")
                    .version("2.3.5")
                    .build();
}
