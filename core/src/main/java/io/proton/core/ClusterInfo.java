package io.proton.core;

import io.proton.core.statistic.DataServerView;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The data servers of a cluster as the topology service reports them at one moment.
 */
public class ClusterInfo {
  private final List<DataServerView> dataServerViews;

  public ClusterInfo(List<DataServerView> dataServerViews) {
    // A null list becomes empty. The copy is immutable, so later changes to the caller's list are
    // not seen. A null element fails here because ImmutableList rejects nulls.
    this.dataServerViews =
        dataServerViews == null ? ImmutableList.of() : ImmutableList.copyOf(dataServerViews);
  }

  public List<DataServerView> dataServerViews() {
    return dataServerViews;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("dataServerViews", dataServerViews).toString();
  }
}
