/*
 * Holds the shared config, peer connection pool, backend file system and DataCacher, and hands
 * each reader only what it needs. Remote readers get the pool, mixed readers get all four, local
 * readers get only config, and raw readers get only the backend. A new reader is built on every
 * call.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.client.chain.ChainBlockReader;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;

public class DefaultBlockReaderFactory implements BlockReaderFactory {
    private final Conf conf;
    private final ConnPool<Endpoint, Peer> peerPool;
    private final BackendFS bfs;
    private final DataCacher dataCacher;

    public DefaultBlockReaderFactory(Conf conf,
                                     ConnPool<Endpoint, Peer> peerPool,
                                     BackendFS bfs,
                                     DataCacher dataCacher) {
        this.conf = conf;
        this.peerPool = peerPool;
        this.bfs = bfs;
        this.dataCacher = dataCacher;
    }

    @Override
    public RemoteBlockReader newRemoteReader(ReadBlockRequest r, Endpoint e) {
        return new RemoteBlockReader(r, e, conf, peerPool);
    }

    @Override
    public MixedBlockReader newMixedReader(ReadBlockRequest r, Endpoint e) {
        return new MixedBlockReader(r, e, conf, peerPool, bfs, dataCacher);
    }

    @Override
    public LocalBlockReader newLocalReader(ReadBlockRequest r) {
        return new LocalBlockReader(r, conf);
    }

    @Override
    public RawBlockReader newRawReader(ReadBlockRequest r) {
        return new RawBlockReader(r, bfs);
    }

    @Override
    public ChainBlockReader newChainReader(ReadBlockRequest r, BlockInfo blk) {
        // The chain reader receives this factory, letting it create further readers through it,
        // along with the client fallback switch read from config.
        return new ChainBlockReader(
                this,
                r,
                blk,
                conf.get(ConfKeys.ENABLE_CLIENT_FALLBACK)
        );
    }
}
