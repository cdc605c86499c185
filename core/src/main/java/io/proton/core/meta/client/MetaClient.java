/*
 * Answers metadata calls by passing path operations to the backend file system and by computing
 * block locations itself. getBlocks splits a file into namespace-sized blocks, picks replica
 * servers through the current slot assigner, drops servers not in the OK state, and lets the cache
 * entrance manager strip locations for disallowed paths. The assigner is rebuilt from the topology
 * client's cluster info once during construction and then every 30 seconds on one background
 * thread. It is swapped atomically, so readers always see a whole snapshot.
 */
package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.core.ClusterInfo;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.conf.NsConf;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.entity.Namespace;
import io.proton.core.meta.admin.client.FailoverTopologyClient;
import io.proton.core.meta.admin.client.TopologyClient;
import io.proton.core.meta.entrance.CacheEntranceManager;
import io.proton.core.meta.server.DataServerState;
import io.proton.core.statistic.DataServerView;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaClient implements Meta {

    private static final Logger LOG = LoggerFactory.getLogger(MetaClient.class);

    private final Conf conf;

    private final TopologyClient client;

    private final BackendFS backendFS;

    private final CacheEntranceManager cacheEntranceManager;

    private final Map<String, Namespace> nsMap = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole on each refresh. getBlocks reads it once per block, so blocks from one
     * call can come from different snapshots if a refresh lands mid-loop.
     */
    private final AtomicReference<HashSlotsAssigner> assigner;

    private final ScheduledExecutorService clusterInfoRefreshExecutor;

    public MetaClient(Conf conf, BackendFS backendFS) {
        this.conf = conf;
        this.client = new FailoverTopologyClient(conf);
        this.backendFS = backendFS;
        this.cacheEntranceManager = new CacheEntranceManager(conf);
        // Seeded with an empty cluster so that getBlocks has an assigner even if the first refresh
        // fails. Until a refresh succeeds, blocks come back with no locations.
        this.assigner = new AtomicReference<>(new HashSlotsAssigner(new ClusterInfo(Lists.newArrayList())));
        refreshClusterInfo();
        this.clusterInfoRefreshExecutor = ThreadPools.newScheduleWorkerPool("topology-refresher", 1);
        this.clusterInfoRefreshExecutor.scheduleWithFixedDelay(this::refreshClusterInfo, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Any throwable is logged and the previous assigner is kept, so the scheduled task keeps
     * running; an uncaught one would cancel all later runs.
     */
    private void refreshClusterInfo() {
        try {
            ClusterInfo clusterInfo = client.clusterInfo();
            assigner.set(new HashSlotsAssigner(clusterInfo));
        } catch (Throwable e) {
            LOG.info("Failed to refresh cluster info, error message:{}", e.getMessage());
        }
    }

    @Override
    public FileStatus getFileStatus(String src) throws IOException {
        return backendFS.getFileStatus(src);
    }

    @Override
    public List<BlockInfo> getBlocks(String src, long offset, long length) throws IOException {
        return getBlocks(backendFS.getFileStatus(src), offset, length);
    }

    @Override
    public List<BlockInfo> getBlocks(FileStatus fileStatus, long offset, long length) throws IOException {
        if (fileStatus.isDir()) {
            throw new IOException("Cannot get blocks for directory: " + fileStatus.src());
        }
        Namespace ns = namespace(fileStatus);
        List<BlockInfo> blocks = new ArrayList<>();
        for (Range blockRange : Range.split(fileStatus.length(), ns.blockSize())) {
            // Keeps only blocks that overlap [offset, offset + length). For offset 100 and length
            // 50, a block from 128 to 256 is kept because 256 > 100 and 128 < 150, while a block
            // starting at 256 is skipped.
            if (blockRange.end() > offset && blockRange.off() < offset + length) {
                BlockInfo.Builder builder = BlockInfo.builder()
                        .src(fileStatus.src())
                        .fileChecksum(fileStatus.checksum())
                        .offset(blockRange.off())
                        .numBytes((int) blockRange.len());
                List<BlockLocation> locations = new ArrayList<>();
                List<DataServerView> servers = assigner.get().assign(fileStatus.src(), blockRange.off(), ns.replication());
                for (DataServerView server : servers) {
                    // Replicas on servers not in the OK state are left out, so a block may carry
                    // fewer locations than the replication factor, or none.
                    if (server.state() != DataServerState.OK) {
                        continue;
                    }
                    locations.add(BlockLocation.of(server.id(), server.endpoint().host(), server.endpoint().port()));
                }
                builder.locations(locations.toArray(new BlockLocation[0]));
                blocks.add(builder.build());
            }
        }
        MetaURI nsUri = MetaURI.of(ns.scheme(), ns.name(), "/");
        // The namespace root URI keys the entrance, so all files in one namespace share one
        // allow/deny policy.
        return cacheEntranceManager.processBlocks(nsUri, new Path(fileStatus.src()), blocks);
    }

    @Override
    public void commitFile(String src, int mode, boolean createParent, CommitData commitData, long totalBytes) throws IOException {
        backendFS.commitFile(commitData);
    }

    @Override
    public void delete(String src, boolean recursive) throws IOException {
        // The status lookup runs first, so any exception it raises stops the call before the
        // backend delete.
        getFileStatus(src);
        backendFS.delete(src, recursive);
    }

    @Override
    public boolean mkdirs(String src, int mode) throws IOException {
        backendFS.mkdirs(src);
        // Returns true whenever the backend call completes without throwing.
        return true;
    }

    @Override
    public Iterator<FileStatus> list(String src) throws IOException {
        return backendFS.list(src, false);
    }

    @Override
    public void rename(String src, String dst) throws IOException {
        backendFS.rename(src, dst);
    }

    @Override
    public void close() throws IOException {
        CommonUtils.runQuietly(client::close);
        // shutdown lets a refresh already in progress finish but schedules no more.
        clusterInfoRefreshExecutor.shutdown();
    }

    private Namespace namespace(FileStatus fileStatus) {
        MetaURI uri = MetaURI.of(fileStatus.src());
        // Namespace settings are built once per namespace key and then cached, and the namespace
        // id is fixed at 0.
        return nsMap.computeIfAbsent(uri.toNsKey(), k -> {
            Conf nsConf = NsConf.getNsConf(conf, uri.scheme(), uri.authority());
            return Namespace.of(0L, uri.scheme(), uri.authority(), nsConf);
        });
    }
}
