/*
 * Indexes cached byte ranges by start offset in a sorted map, so a position can be looked up with
 * a floor search. Input ranges pass through RangeUtils.merge first, and a null or empty list
 * yields the one shared empty instance.
 */
package io.proton.core.entity;

import io.proton.common.util.Range;
import io.proton.common.util.RangeUtils;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class CachedRanges {
  private static final CachedRanges EMPTY_INSTANCE = new CachedRanges();

  private final NavigableMap<Long, Range> cachedRanges;

  private CachedRanges() {
    cachedRanges = new TreeMap<>();
  }

  public static CachedRanges of() {
    return EMPTY_INSTANCE;
  }

  public static CachedRanges of(List<Range> ranges) {
    if (ranges == null || ranges.isEmpty()) {
      return EMPTY_INSTANCE;
    }

    CachedRanges result = new CachedRanges();
    RangeUtils.merge(ranges).forEach(range -> result.cachedRanges.put(range.off(), range));
    return result;
  }

  public Range cachedRange(long pos) {
    Map.Entry<Long, Range> e = cachedRanges.floorEntry(pos);
    // The range starting at or before pos covers it only if its end lies past pos. With one range
    // ending at 100 and the next starting at 200, pos 150 gives null.
    if (e != null && e.getValue().end() > pos) {
      return e.getValue();
    }

    return null;
  }

  public boolean isCached(long pos) {
    return cachedRange(pos) != null;
  }

  public Range nextCachedRange(long pos) {
    // Returns only a range starting at or after pos, never one that started earlier and still
    // covers pos.
    Map.Entry<Long, Range> e = cachedRanges.ceilingEntry(pos);
    return e == null ? null : e.getValue();
  }

  public long cachedLen() {
    long len = 0;
    for (Map.Entry<Long, Range> e : cachedRanges.entrySet()) {
      len += e.getValue().len();
    }

    return len;
  }
}
