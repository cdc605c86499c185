package io.proton.common.object;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

/**
 * Which checksum a storage reports for its objects (the type, e.g. CRC64ECMA) and the algorithm
 * name under which file checksums are shown, so checksums of different systems can be compared.
 */
public class ChecksumInfo {
    private final String algorithm;
    private final ChecksumType checksumType;

    /**
     * Both fields are required; a null argument fails here with NullPointerException. Only the
     * type has a getter, so the algorithm name is seen through toString alone.
     */
    public ChecksumInfo(String algorithm, ChecksumType checksumType) {
        Preconditions.checkNotNull(algorithm, "algorithm is null");
        Preconditions.checkNotNull(checksumType, "checksumType is null");
        this.algorithm = algorithm;
        this.checksumType = checksumType;
    }

    public static ChecksumInfo of(String algorithm, ChecksumType checksumType) {
        return new ChecksumInfo(algorithm, checksumType);
    }

    public ChecksumType checksumType() {
        return checksumType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("algorithm", algorithm)
                .add("checksumType", checksumType)
                .toString();
    }
}
