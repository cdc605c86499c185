package io.proton.common.util;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An immutable half-open byte range [off, off + len) of a file or block. Ranges that only touch
 * (one ends where the other starts) do not overlap. of() takes any values; users that need a
 * valid range check it themselves (see DataCacher).
 */
public final class Range {
    private final long off;
    private final long len;

    private Range(long off, long len) {
        this.off = off;
        this.len = len;
    }

    public static Range of(long off, long len) {
        return new Range(off, len);
    }

    /**
     * Cuts [0, totalSize) into consecutive ranges of splitSize bytes; the last one holds the rest,
     * e.g. 10 bytes by 4 gives (0,4), (4,4), (8,2). A size of 0 gives no range.
     */
    public static List<Range> split(long totalSize, long splitSize) {
        Preconditions.checkArgument(totalSize >= 0, "Total size %s must not be negative", totalSize);
        Preconditions.checkArgument(splitSize > 0, "Split size %s must be positive", splitSize);
        List<Range> ranges = new ArrayList<>();
        // The loop only continues while start is below totalSize, so the last range is never
        // empty.
        for (long start = 0; start < totalSize; start += splitSize) {
            ranges.add(new Range(start, Math.min(splitSize, totalSize - start)));
        }
        return ranges;
    }

    public long off() {
        return off;
    }

    public long len() {
        return len;
    }

    /**
     * The exclusive end, off + len.
     */
    public long end() {
        return off + len;
    }

    /**
     * True when pos lies in [off, end); the end itself is outside.
     */
    public boolean include(long pos) {
        return pos >= off && pos < end();
    }

    /**
     * True when the other range lies wholly inside this one; an empty range inside [off, end] is
     * included.
     */
    public boolean include(Range other) {
        // For example, (0,10) includes (4,6) but not (4,7), and the empty (10,0) counts as inside
        // (0,10).
        return other.off >= off && other.end() <= end();
    }

    /**
     * True when the two ranges share at least one byte.
     */
    public boolean overlap(Range other) {
        return overlap(other.off, other.len);
    }

    /**
     * True when [otherOff, otherOff + otherLen) shares at least one byte with this range.
     */
    public boolean overlap(long otherOff, long otherLen) {
        // Empty ranges never overlap. (0,4) and (4,4) only touch, so they do not overlap, while
        // (0,5) and (4,4) share byte 4.
        return otherLen > 0 && len > 0 && otherOff < end() && off < otherOff + otherLen;
    }

    /**
     * Widens the range to whole units of alignment: the start rounds down and the end rounds up,
     * e.g. (5,10) aligned to 4 gives (4,12). Used to read whole checksum chunks.
     */
    public Range alignTo(long alignment) {
        Preconditions.checkArgument(alignment > 0, "Alignment %s must be positive", alignment);
        // Rounding down by subtracting the remainder holds only for a non-negative off.
        long alignedOff = off - off % alignment;
        long end = end();
        // An end already on a boundary stays where it is, so (8,4) aligned to 4 comes back as
        // (8,4).
        long alignedEnd = end % alignment == 0 ? end : end - end % alignment + alignment;
        return new Range(alignedOff, alignedEnd - alignedOff);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Range)) {
            return false;
        }
        Range that = (Range) o;
        // Equality uses both fields, so empty ranges at different offsets are not equal.
        return off == that.off && len == that.len;
    }

    @Override
    public int hashCode() {
        return Objects.hash(off, len);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("off", off)
                .add("len", len)
                .toString();
    }
}
