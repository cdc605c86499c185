/*
 * Wraps a fetched object response together with a checksum supplied at construction and the
 * requested byte range. The body is handed out only after the caller's checksum matches.
 * verifiedContent compares the two checksums byte by byte. On a mismatch it calls forceClose
 * through CommonUtils.runQuietly before throwing. On a match it wraps the response in a
 * TOSInputStream bounded by startOff, endOff and maxDrainByteSize.
 */
package io.proton.common.object.tos;

import io.proton.common.object.GetObjectOutput;
import io.proton.common.object.exceptions.ChecksumMismatchException;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.volcengine.tos.model.object.GetObjectV2Output;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class TOSGetObjectOutput implements GetObjectOutput<GetObjectV2Output> {
    private final GetObjectV2Output output;
    private final long startOff;
    private final long endOff;
    private final byte[] checksum;
    private final long maxDrainByteSize;

    public TOSGetObjectOutput(GetObjectV2Output output,
                              long startOff,
                              long endOff,
                              byte[] checksum,
                              long maxDrainByteSize) {
        // A null checksum is rejected here, so this side of the comparison in verifiedContent is
        // never null.
        Preconditions.checkNotNull(checksum, "Checksum should not be null.");
        this.output = output;
        this.startOff = startOff;
        this.endOff = endOff;
        this.checksum = checksum;
        this.maxDrainByteSize = maxDrainByteSize;
    }

    @Override
    public GetObjectV2Output output() {
        return output;
    }

    @Override
    public byte[] checksum() {
        return checksum;
    }

    @Override
    public InputStream verifiedContent(byte[] expectedChecksum) throws IOException {
        if (!Arrays.equals(expectedChecksum, checksum)) {
            CommonUtils.runQuietly(this::forceClose);
            throw new ChecksumMismatchException(expectedChecksum, checksum);
        }
        return new TOSInputStream(output, startOff, endOff, maxDrainByteSize);
    }

    @Override
    public void forceClose() throws IOException {
        output.forceClose();
    }
}
