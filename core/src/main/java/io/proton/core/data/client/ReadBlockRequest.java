/*
 * Describes a read of one block span: the file path, the file checksum, where the block sits in
 * the file and how large it is, and the offset and length to read inside it. Instances come only
 * from the validating factory, so each one satisfies the range checks. Equality and hashing
 * compare the checksum by content. The class also converts requests to and from the protobuf
 * message, and requests parsed from the wire pass the same checks as locally built ones.
 */
package io.proton.core.data.client;

import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.proto.generated.DataServerProto;

import java.util.Arrays;
import java.util.Objects;

public class ReadBlockRequest {

    private final String src;
    private final byte[] fileChecksum;
    /**
     * offsetInFile is where the block starts in the file, numBytes is the block size, and
     * offsetInBlock and length select the span to read within that block.
     */
    private final long offsetInFile;
    private final int numBytes;
    private final int offsetInBlock;
    private final int length;

    private ReadBlockRequest(String src, byte[] fileChecksum, long offsetInFile, int numBytes,
                             int offsetInBlock, int length) {
        this.src = src;
        this.fileChecksum = fileChecksum;
        this.offsetInFile = offsetInFile;
        this.numBytes = numBytes;
        this.offsetInBlock = offsetInBlock;
        this.length = length;
    }

    public static ReadBlockRequest of(String src, byte[] fileChecksum, long offsetInFile,
                                      int numBytes, int offsetInBlock, int length) {
        Preconditions.checkArgument(src != null, "src should not be null");
        Preconditions.checkArgument(fileChecksum != null, "fileChecksum should not be null");
        Preconditions.checkArgument(offsetInFile >= 0, "offsetInFile should be >= 0");
        Preconditions.checkArgument(numBytes >= 0, "numBytes should be >= 0");
        // Example: with numBytes 100, offsetInBlock 90 and length 10 pass, while length 11 fails
        // because 90 + 11 exceeds 100; each failure throws IllegalArgumentException.
        Preconditions.checkArgument(offsetInBlock >= 0 && offsetInBlock <= numBytes, "offsetInBlock should be in range [0, %s]", numBytes);
        Preconditions.checkArgument(length >= 0 && (offsetInBlock + length) <= numBytes, "length should be in range [0, %s]", numBytes - offsetInBlock);
        return new ReadBlockRequest(src, fileChecksum, offsetInFile, numBytes, offsetInBlock, length);
    }

    public String src() {
        return src;
    }

    public byte[] fileChecksum() {
        return fileChecksum;
    }

    public long offsetInFile() {
        return offsetInFile;
    }

    public int numBytes() {
        return numBytes;
    }

    public int offsetInBlock() {
        return offsetInBlock;
    }

    public int length() {
        return length;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the checksum by content, which keeps hashCode consistent with the
        // Arrays.equals used in equals.
        return Objects.hash(src,
                Arrays.hashCode(fileChecksum),
                offsetInFile,
                numBytes,
                offsetInBlock,
                length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReadBlockRequest)) {
            return false;
        }

        ReadBlockRequest that = (ReadBlockRequest) o;
        // The checksum is compared by content, so two requests built from separate but equal
        // arrays are equal.
        return Objects.equals(src, that.src)
                && Arrays.equals(fileChecksum, that.fileChecksum)
                && Objects.equals(offsetInFile, that.offsetInFile)
                && Objects.equals(numBytes, that.numBytes)
                && Objects.equals(offsetInBlock, that.offsetInBlock)
                && Objects.equals(length, that.length);
    }

    @Override
    public String toString() {
        // The checksum is rendered with Bytes.toReadable rather than printed as an array
        // reference.
        return MoreObjects.toStringHelper(this)
                .add("src", src)
                .add("fileChecksum", Bytes.toReadable(fileChecksum))
                .add("offsetInFile", offsetInFile)
                .add("numBytes", numBytes)
                .add("offsetInBlock", offsetInBlock)
                .add("length", length)
                .toString();
    }

    public static DataServerProto.ReadBlockRequest toReadBlockRequestPB(ReadBlockRequest request) {
        // ByteString.copyFrom copies the checksum, so the message does not share the request's
        // array.
        return DataServerProto.ReadBlockRequest.newBuilder()
                .setSrc(request.src)
                .setFileChecksum(ByteString.copyFrom(request.fileChecksum))
                .setBlockOffsetInFile(request.offsetInFile)
                .setBlockNumBytes(request.numBytes)
                .setOffsetInBlock(request.offsetInBlock)
                .setLength(request.length)
                .build();
    }

    public static ReadBlockRequest toReadBlockRequest(DataServerProto.ReadBlockRequest requestPB) {
        // Going through of applies the same argument checks to incoming messages, so an invalid
        // request from the wire throws IllegalArgumentException here.
        return of(requestPB.getSrc(),
                requestPB.getFileChecksum().toByteArray(),
                requestPB.getBlockOffsetInFile(),
                requestPB.getBlockNumBytes(),
                requestPB.getOffsetInBlock(),
                requestPB.getLength());
    }

}
