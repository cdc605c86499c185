/*
 * Applies each namespace's path allow/deny policy to block lists, returning blocks for a
 * disallowed path as copies without locations.
 */
package io.proton.core.meta.entrance;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entrance.Entrance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.Path;

public class CacheEntranceManager {

    private final Map<MetaURI, Entrance<Path>> pathEntranceMap = new ConcurrentHashMap<>();

    private final Conf conf;

    public CacheEntranceManager(Conf conf) {
        this.conf = conf;
    }

    public List<BlockInfo> processBlocks(MetaURI metaURI, Path path, List<BlockInfo> blocks) {
        // Keeps one entrance per namespace URI, created and initialized from configuration on
        // first use and reused afterwards. An initialization exception propagates to the caller of
        // processBlocks.
        Entrance<Path> entrance = pathEntranceMap.computeIfAbsent(metaURI, c -> {
            PathCacheEntrance pathCacheEntrance = new PathCacheEntrance();
            pathCacheEntrance.initialize(conf, metaURI.scheme(), metaURI.authority());
            return pathCacheEntrance;
        });

        // A null or empty block list is returned unchanged without consulting the entrance.
        if (blocks != null && !blocks.isEmpty()) {
            if (!entrance.isAllowed(path)) {
                // The input blocks are not modified. The copies keep every other field but get an
                // empty location array, so readers find no cache server for them.
                List<BlockInfo> newBlocks = new ArrayList<>();
                for (BlockInfo info : blocks) {
                    newBlocks.add(BlockInfo.builder().copy(info).locations(new BlockLocation[]{}).build());
                }
                return newBlocks;
            }
        }

        return blocks;
    }
}
