/*
 * Loads a namespace's path allow and deny lists from configuration into the inherited path map,
 * marking each entry ALLOW or DENY.
 */
package io.proton.core.meta.entrance;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.entrance.EntranceUtils;
import io.proton.core.entrance.PathEntrance;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathCacheEntrance extends PathEntrance {

    private static final Logger LOG = LoggerFactory.getLogger(PathCacheEntrance.class);

    @Override
    public void initialize(Conf conf, String scheme, String authority) {
        // Entries are normalized before validation, so two spellings of one path count as the same
        // path in the overlap check below.
        List<String> allowList = conf.get(ConfKeys.DATA_ENTRANCE_ALLOW_LIST.format(scheme, authority)).stream().map(EntranceUtils::normalize).collect(Collectors.toList());
        EntranceUtils.validate(allowList);
        List<String> denyList = conf.get(ConfKeys.DATA_ENTRANCE_DENY_LIST.format(scheme, authority)).stream().map(EntranceUtils::normalize).collect(Collectors.toList());
        EntranceUtils.validate(denyList);

        // A path listed as both allowed and denied is a configuration error and stops
        // initialization.
        if (!Collections.disjoint(allowList, denyList)) {
            throw new IllegalArgumentException("Path can not be in both the allow list and deny list.");
        }

        for (String path : allowList) {
            paths.put(path, EntryType.ALLOW);
        }
        for (String path : denyList) {
            paths.put(path, EntryType.DENY);
        }
        // Root is allowed when neither list mentions it, so the map always has a root entry. A
        // listed root keeps its configured type.
        if (!paths.containsKey("/")) {
            paths.put("/", EntryType.ALLOW);
            LOG.warn("Root path is not exist in allow and deny list, allowed as default.");
        }
    }
}
