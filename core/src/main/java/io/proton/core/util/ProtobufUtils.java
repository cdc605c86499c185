/*
 * Converts between in-memory entities and the generated protobuf messages for block locations,
 * blocks, file statuses, packet headers, checksum types, endpoints, cache stats and data server
 * views. Each single-item method has a list form that applies it element by element, keeping order
 * and presizing the result. Enum conversions throw on values that have no counterpart, and that
 * aborts the whole list being converted.
 */
package io.proton.core.util;

import io.proton.cache.CacheStat;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Endpoint;
import io.proton.core.data.PacketHeader;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.server.DataServerState;
import io.proton.core.statistic.DataServerView;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;

import java.util.ArrayList;
import java.util.List;

public class ProtobufUtils {
    private ProtobufUtils() {

    }

    /**
     * Any inode type other than DIR or FILE throws, which also makes toFileStatus fail.
     */
    public static boolean isDir(BaseProto.FileStatus.INodeType type) {
        switch (type) {
            case DIR: return true;
            case FILE: return false;
            default: throw new IllegalStateException("Unknown file status type: " + type);
        }
    }

    /**
     * Only host and port are sent; the location's id is not part of the message.
     */
    public static BaseProto.BlockLocation toBlockLocationPB(BlockLocation location) {
        return BaseProto.BlockLocation.newBuilder()
                .setHost(location.host())
                .setPort(location.port())
                .build();
    }

    public static List<BaseProto.BlockLocation> toBlockLocationsPB(BlockLocation[] locations) {
        List<BaseProto.BlockLocation> ret = new ArrayList<>(locations.length);
        for (BlockLocation location : locations) {
            ret.add(toBlockLocationPB(location));
        }

        return ret;
    }

    public static BlockLocation toBlockLocation(BaseProto.BlockLocation locationPB) {
        // Rebuilt through the two-argument constructor, which takes no id. A location with id 7
        // therefore does not get 7 back after a round trip.
        return new BlockLocation(locationPB.getHost(), locationPB.getPort());
    }

    public static BaseProto.BlockInfo toBlockInfoPB(BlockInfo blockInfo) {
        return BaseProto.BlockInfo.newBuilder()
                .setBlockId(blockInfo.blockId())
                .setSrc(blockInfo.src())
                .setFileChecksum(ByteString.copyFrom(blockInfo.fileChecksum()))
                .setOffset(blockInfo.offset())
                .addAllLocations(toBlockLocationsPB(blockInfo.locations()))
                .setNumBytes(blockInfo.numBytes())
                .build();
    }

    public static List<BaseProto.BlockInfo> toBlockInfosPB(List<BlockInfo> blockInfos) {
        List<BaseProto.BlockInfo> ret = new ArrayList<>(blockInfos.size());
        for (BlockInfo blockInfo : blockInfos) {
            ret.add(toBlockInfoPB(blockInfo));
        }

        return ret;
    }

    public static BlockInfo toBlockInfo(BaseProto.BlockInfo blockInfoPB) {
        BlockInfo.Builder builder = BlockInfo.builder()
                .blockId(blockInfoPB.getBlockId())
                .src(blockInfoPB.getSrc())
                .fileChecksum(blockInfoPB.getFileChecksum().toByteArray())
                .offset(blockInfoPB.getOffset())
                .numBytes(blockInfoPB.getNumBytes());

        List<BaseProto.BlockLocation> locationsPB = blockInfoPB.getLocationsList();
        // The array keeps the order of the repeated locations field.
        BlockLocation[] locations = new BlockLocation[locationsPB.size()];
        for (int i = 0; i < locationsPB.size(); i++) {
            locations[i] = toBlockLocation(locationsPB.get(i));
        }

        return builder.locations(locations).build();
    }

    public static List<BlockInfo> toBlockInfos(List<BaseProto.BlockInfo> blocks) {
        List<BlockInfo> ret = new ArrayList<>(blocks.size());
        for (BaseProto.BlockInfo block : blocks) {
            ret.add(toBlockInfo(block));
        }

        return ret;
    }

    public static FileStatus toFileStatus(BaseProto.FileStatus fileStatusPB) {
        return FileStatus.builder()
                .src(fileStatusPB.getSrc())
                .isDir(isDir(fileStatusPB.getInodeType()))
                .mode(fileStatusPB.getMode())
                .group(fileStatusPB.getGroup())
                .owner(fileStatusPB.getOwner())
                .accessTime(fileStatusPB.getAccessTime())
                .modifiedTime(fileStatusPB.getModifiedTime())
                .length(fileStatusPB.getLength())
                .checksum(fileStatusPB.getChecksum().toByteArray())
                .blockSize(fileStatusPB.getBlockSize())
                .replication(fileStatusPB.getReplication())
                .build();
    }

    public static List<FileStatus> toFileStatuses(List<BaseProto.FileStatus> fileStatuses) {
        List<FileStatus> ret = new ArrayList<>(fileStatuses.size());
        for (BaseProto.FileStatus fileStatus : fileStatuses) {
            ret.add(toFileStatus(fileStatus));
        }

        return ret;
    }

    public static DataServerProto.PacketHeader toPacketHeaderPB(PacketHeader packetHeader) {
        return DataServerProto.PacketHeader.newBuilder()
                .setSeqNo(packetHeader.seqNo())
                .setDataLen(packetHeader.dataLen())
                .setLastPacket(packetHeader.lastPacket())
                .build();
    }

    public static PacketHeader toPacketHeader(DataServerProto.PacketHeader packetHeaderPB) {
        return PacketHeader.builder()
                .seqNo(packetHeaderPB.getSeqNo())
                .dataLen(packetHeaderPB.getDataLen())
                .lastPacket(packetHeaderPB.getLastPacket())
                .build();
    }

    public static ChecksumType toChecksumType(DataServerProto.ChecksumType checksumTypePB) {
        // Matches by constant name. A name with no local constant makes valueOf throw
        // IllegalArgumentException.
        return ChecksumType.valueOf(checksumTypePB.name());
    }

    public static DataServerProto.ChecksumType toChecksumTypePB(ChecksumType checksumType) {
        return DataServerProto.ChecksumType.valueOf(checksumType.name());
    }

    /**
     * A view in NEW state makes toDataServerStatePB throw, so the whole list fails to convert.
     */
    public static List<BaseProto.DataServerView> toDataServerViewsPB(List<DataServerView> dataServerViews) {
        List<BaseProto.DataServerView> viewsPB = new ArrayList<>(dataServerViews.size());

        for (DataServerView view : dataServerViews) {
            BaseProto.DataServerView viewPB = BaseProto.DataServerView.newBuilder()
                    .setId(view.id())
                    .setEndpoint(toEndpointPB(view.endpoint()))
                    .setCacheStat(toCacheStatPB(view.cacheStat()))
                    .setState(toDataServerStatePB(view.state()))
                    .setLastTickTimeMills(view.lastTickTimeMills())
                    .addAllSlots(view.slots())
                    .build();

            viewsPB.add(viewPB);
        }

        return viewsPB;
    }

    public static List<DataServerView> toDataServerViews(List<BaseProto.DataServerView> dataServerViewsPB) {
        List<DataServerView> dataServerViews = new ArrayList<>(dataServerViewsPB.size());

        for (BaseProto.DataServerView viewPB : dataServerViewsPB) {
            DataServerView view = DataServerView.builder()
                    .id(viewPB.getId())
                    .endpoint(toEndpoint(viewPB.getEndpoint()))
                    .cacheStat(toCacheStat(viewPB.getCacheStat()))
                    .dataServerState(toDataServerState(viewPB.getState()))
                    .lastTickTimeMills(viewPB.getLastTickTimeMills())
                    .slots(viewPB.getSlotsList())
                    .build();

            dataServerViews.add(view);
        }

        return dataServerViews;
    }

    /**
     * Hit rate is not a message field; only the hit and miss counts are sent.
     */
    public static BaseProto.CacheStat toCacheStatPB(CacheStat cacheStat) {
        return BaseProto.CacheStat.newBuilder()
                .setName(cacheStat.name())
                .setTotalBytes(cacheStat.totalBytes())
                .setUsedBytes(cacheStat.usedBytes())
                .setCacheBytes(cacheStat.cacheBytes())
                .setCacheBlocks(cacheStat.cacheEntries())
                .setCacheMissCount(cacheStat.cacheMissCount())
                .setCacheHitCount(cacheStat.cacheHitCount())
                .setWriteBytes(cacheStat.writeBytes())
                .setReadBytes(cacheStat.readBytes())
                .build();
    }

    /**
     * The constructor takes only name, total and used bytes, so the remaining counters are applied
     * through update calls after construction.
     */
    public static CacheStat toCacheStat(BaseProto.CacheStat cacheStatPB) {
        CacheStat cacheStat = new CacheStat(cacheStatPB.getName(), cacheStatPB.getTotalBytes(), cacheStatPB.getUsedBytes());
        cacheStat.updateCacheBytes(cacheStatPB.getCacheBytes());
        cacheStat.updateCacheEntries(cacheStatPB.getCacheBlocks());
        cacheStat.updateCacheMissCount(cacheStatPB.getCacheMissCount());
        cacheStat.updateCacheHitCount(cacheStatPB.getCacheHitCount());
        cacheStat.updateWriteBytes(cacheStatPB.getWriteBytes());
        cacheStat.updateReadBytes(cacheStatPB.getReadBytes());

        return cacheStat;
    }

    public static BaseProto.Endpoint toEndpointPB(Endpoint endpoint) {
        return BaseProto.Endpoint.newBuilder()
                .setHost(endpoint.host())
                .setPort(endpoint.port())
                .build();
    }

    public static Endpoint toEndpoint(BaseProto.Endpoint endpoint) {
        return Endpoint.of(endpoint.getHost(), endpoint.getPort());
    }

    /**
     * Only OK and EXPIRED have message values; NEW and any other state throw
     * IllegalStateException.
     */
    public static BaseProto.DataServerView.DataServerState toDataServerStatePB(DataServerState state) {
        switch (state) {
        case OK:
            return BaseProto.DataServerView.DataServerState.OK;
        case EXPIRED:
            return BaseProto.DataServerView.DataServerState.EXPIRED;
        default:
            throw new IllegalStateException("Unknow dataserverState type : " + state);
        }
    }

    public static DataServerState toDataServerState(BaseProto.DataServerView.DataServerState state) {
        // Any message state other than OK or EXPIRED throws, so NEW never comes out of a
        // conversion.
        switch (state) {
            case OK:
                return DataServerState.OK;
            case EXPIRED:
                return DataServerState.EXPIRED;
            default:
                throw new IllegalStateException("Unknown dataserver state : " + state);
        }
    }
}
