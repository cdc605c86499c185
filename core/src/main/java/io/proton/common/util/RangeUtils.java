/*
 * Sorts the given list by offset in place, then walks it with a stack, joining each range onto the
 * last kept one when that one's end equals its offset; ranges that overlap or leave a gap stay
 * separate.
 */
package io.proton.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class RangeUtils {
    private static Comparator<Range> COMPARATOR = Comparator.comparing(Range::off);

    private RangeUtils() {}

    public static List<Range> merge(List<Range> ranges) {
        Collections.sort(ranges, COMPARATOR);
        Stack<Range> merged = new Stack<>();
        for (Range range : ranges) {
            // The last kept range is popped and pushed back either as one joined range or followed
            // by the current one, so the stack always holds the result in offset order.
            Range previous = merged.isEmpty() ? null : merged.pop();
            if (previous == null) {
                merged.add(range);
                continue;
            }
            if (previous.end() == range.off()) {
                // Continuous range
                merged.add(Range.of(previous.off(), previous.len() + range.len()));
            } else {
                // Non-Continuous range
                merged.add(previous);
                merged.add(range);
            }
        }
        return merged;
    }
}
