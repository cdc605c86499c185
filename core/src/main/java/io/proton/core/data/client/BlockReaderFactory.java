/*
 * Creates block readers. Remote and mixed readers need a server endpoint, local and raw readers
 * need only the request, and the chain reader needs the block info.
 */
package io.proton.core.data.client;

import io.proton.common.util.Endpoint;
import io.proton.core.data.client.chain.ChainBlockReader;
import io.proton.core.entity.BlockInfo;

public interface BlockReaderFactory {
    RemoteBlockReader newRemoteReader(ReadBlockRequest r, Endpoint e);
    MixedBlockReader newMixedReader(ReadBlockRequest r, Endpoint e);
    LocalBlockReader newLocalReader(ReadBlockRequest r);
    RawBlockReader newRawReader(ReadBlockRequest r);
    ChainBlockReader newChainReader(ReadBlockRequest r, BlockInfo blk);
}
