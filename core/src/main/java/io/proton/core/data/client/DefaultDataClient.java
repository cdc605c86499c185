/*
 * Implements DataClient over a blocking protobuf RPC stub. Each call builds a request from its
 * arguments, copies the checksum into a ByteString, and calls the stub with the default
 * controller. evictBlock and unpinBlock go through RpcClientUtils.retryableRpcCall with the
 * configured retry count. asyncCacheBlock and cachedRanges make a single attempt and convert a
 * ServiceException through ErrorUtils.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Range;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.util.ErrorUtils;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class DefaultDataClient implements DataClient {
    private final DataServerProto.DataService.BlockingInterface stub;
    /**
     * Used only by evictBlock and unpinBlock.
     */
    private final int maxRetryTimes;

    public DefaultDataClient(Conf conf, DataServerProto.DataService.BlockingInterface stub) {
        this.stub = stub;
        this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES);
    }

    @Override
    public void asyncCacheBlock(String src,
                                byte[] fileChecksum,
                                long offsetInFile,
                                int numBytes,
                                Range range) throws IOException {
        // fileChecksum must be non-null, since ByteString.copyFrom copies the bytes and throws on
        // null.
        DataServerProto.CacheBlockRequest request = DataServerProto.CacheBlockRequest.newBuilder()
                .setSrc(src)
                .setFileChecksum(ByteString.copyFrom(fileChecksum))
                .setBlockOffsetInFile(offsetInFile)
                .setBlockNumBytes(numBytes)
                .setRange(
                        BaseProto.Range.newBuilder()
                                .setOff(range.off())
                                .setLen(range.len())
                                .build()
                )
                .build();

        try {
            // A single attempt; any failure propagates to the caller without a retry.
            stub.asyncCacheBlock(ProtonRpcController.DEFAULT, request);
        } catch (ServiceException e) {
            // ErrorUtils turns the ServiceException into the exception thrown here.
            throw ErrorUtils.unwrapServiceException(e);
        }
    }

    @Override
    public void evictBlock(String src, byte[] fileChecksum, long offsetInFile, int numBytes) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            // The request is built inside the lambda, so it is rebuilt on every retry attempt.
            DataServerProto.EvictBlockRequest request = DataServerProto.EvictBlockRequest.newBuilder()
                    .setSrc(src)
                    .setFileChecksum(ByteString.copyFrom(fileChecksum))
                    .setBlockOffsetInFile(offsetInFile)
                    .setBlockNumBytes(numBytes)
                    .build();
            stub.evictBlock(ProtonRpcController.DEFAULT, request);
            // Null only satisfies the callable's return type; the RPC's response is not used.
            return null;
        }, maxRetryTimes);
    }

    @Override
    public void unpinBlock(String src, byte[] fileChecksum, long offsetInFile, int numBytes) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            // Follows the same retry pattern as evictBlock, with the same retry count.
            DataServerProto.UnpinBlockRequest request = DataServerProto.UnpinBlockRequest.newBuilder()
                    .setSrc(src)
                    .setFileChecksum(ByteString.copyFrom(fileChecksum))
                    .setBlockOffsetInFile(offsetInFile)
                    .setBlockNumBytes(numBytes)
                    .build();
            stub.unpinBlock(ProtonRpcController.DEFAULT, request);
            return null;
        }, maxRetryTimes);
    }

    @Override
    public List<Range> cachedRanges(String src, byte[] fileChecksum, long offsetInFile, int numBytes) throws IOException {
        DataServerProto.CachedRangesRequest request = DataServerProto.CachedRangesRequest.newBuilder()
                .setSrc(src)
                .setFileChecksum(ByteString.copyFrom(fileChecksum))
                .setBlockOffsetInFile(offsetInFile)
                .setBlockNumBytes(numBytes)
                .build();
        DataServerProto.CachedRangesResponse response;
        try {
            response = stub.cachedRanges(ProtonRpcController.DEFAULT, request);
        } catch (ServiceException e) {
            throw ErrorUtils.unwrapServiceException(e);
        }

        // Each proto range becomes a Range with the same offset and length, in the order the
        // server sent them.
        return response.getRangesList().stream()
                .map(t -> Range.of(t.getOff(), t.getLen()))
                .collect(Collectors.toList());
    }

    /**
     * Nothing is released here; the stub was supplied through the constructor.
     */
    @Override
    public void close() throws IOException {

    }
}
