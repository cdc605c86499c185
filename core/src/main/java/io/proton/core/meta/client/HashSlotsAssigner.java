/*
 * Maps a file path and byte offset to an ordered list of data servers that hold that block's
 * replicas. The constructor builds a slot-to-server table and an id-sorted server map from one
 * cluster snapshot. assign hashes the path and offset to a slot, takes that slot's owner, then
 * adds servers by ascending id, wrapping to the lowest id.
 */
package io.proton.core.meta.client;

import io.proton.common.entity.HashSlots;
import io.proton.common.util.Bytes;
import io.proton.core.ClusterInfo;
import io.proton.core.statistic.DataServerView;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

/**
 * 平衡单个文件的 blocks
 */
public class HashSlotsAssigner {

    /**
     * Indexed by slot. A slot no server lists stays null, and if two servers list the same slot,
     * the later one in the list wins.
     */
    private final DataServerView[] slotMappings = new DataServerView[HashSlots.SLOT_NUM];

    private final NavigableMap<Long, DataServerView> servers = Maps.newTreeMap();

    private final int serverNum;

    public HashSlotsAssigner(ClusterInfo cluster) {
        if (cluster != null && cluster.dataServerViews() != null) {
            for (DataServerView view : cluster.dataServerViews()) {
                for (int slot : view.slots()) {
                    slotMappings[slot] = view;
                }
                servers.put(view.id(), view);
            }
            this.serverNum = cluster.dataServerViews().size();
        } else {
            this.serverNum = 0;
        }
    }

    public List<DataServerView> assign(String src, long offset, int replications) {
        Preconditions.checkArgument(replications > 0, "replications should be positive.");
        int slot = HashSlots.slot(Bytes.toBytes(src), Bytes.toBytes(offset));
        List<DataServerView> selected = Lists.newArrayList();
        DataServerView owner = slotMappings[slot];
        // An unowned slot gives an empty list, and so does every slot when the cluster or its
        // server list is null.
        if (owner == null) {
            return selected;
        }
        selected.add(owner);
        // Counts the extra replicas after the owner, capped by the server count. With ids 1, 3 and
        // 7, owner 3 and three replications, the loop adds 7, finds no id above 7, wraps to 1, and
        // returns [3, 7, 1].
        int more = Math.min(replications, serverNum) - 1;
        long prevId = owner.id();
        while (more > 0) {
            Map.Entry<Long, DataServerView> entry = servers.ceilingEntry(prevId + 1);
            if (entry == null) {
                entry = servers.firstEntry();
            }
            selected.add(entry.getValue());
            prevId = entry.getKey();
            more--;
        }
        return selected;
    }
}
