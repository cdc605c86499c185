/*
 * Holds an immutable snapshot of one data server for statistics and transport. ProtobufUtils
 * converts lists of these to and from BaseProto.DataServerView. Every field is final and the slots
 * are copied at construction, but the CacheStat object is kept as passed. Unlike DataServerInfo,
 * equality and hash use the endpoint, not the id.
 */
package io.proton.core.statistic;

import io.proton.cache.CacheStat;
import io.proton.common.util.Endpoint;
import io.proton.core.meta.server.DataServerState;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class DataServerView {
    private final long id;
    private final Endpoint endpoint;
    private final CacheStat cacheStat;
    private final DataServerState state;
    private final long lastTickTimeMills;
    /**
     * A HashSet copy, never null; a null collection at construction becomes an empty set.
     */
    private final Set<Integer> slots;

    /**
     * The heartbeat time defaults to the wall-clock time at construction.
     */
    public DataServerView(long id, Endpoint endpoint, CacheStat cacheStat, DataServerState state, Collection<Integer> slots) {
        this(id, endpoint, cacheStat, state, System.currentTimeMillis(), slots);
    }

    public DataServerView(long id, Endpoint endpoint, CacheStat cacheStat, DataServerState state, long lastTickTimeMills, Collection<Integer> slots) {
        this.id = id;
        this.endpoint = endpoint;
        this.cacheStat = cacheStat;
        this.state = state;
        this.lastTickTimeMills = lastTickTimeMills;
        this.slots = slots == null ? Sets.newHashSet() : Sets.newHashSet(slots);
    }

    public long id() {
        return id;
    }

    public Endpoint endpoint() {
        return endpoint;
    }

    public CacheStat cacheStat() {
        return cacheStat;
    }

    public DataServerState state() {
        return state;
    }

    public boolean isExpired() {
        return state == DataServerState.EXPIRED;
    }

    public long lastTickTimeMills() {
        return lastTickTimeMills;
    }

    public Set<Integer> slots() {
        return slots;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataServerView)) {
            return false;
        }
        DataServerView that = (DataServerView) o;
        // Views with ids 1 and 2 at the same endpoint are equal; two null endpoints are also equal
        // through Objects.equals.
        return Objects.equals(endpoint, that.endpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint);
    }

    @Override
    public String toString() {
        // Unlike DataServerInfo's text, this one includes the slots.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("endpoint", endpoint)
                .add("cacheStat", cacheStat)
                .add("state", state)
                .add("lastTickTimeMills", lastTickTimeMills)
                .add("slots", slots)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset fields build as id 0, time 0 and null for the rest; null slots still give an empty
     * set.
     */
    public static class Builder {
        private long id;
        private Endpoint endpoint;
        private CacheStat cacheStat;
        private DataServerState dataServerState;
        private long lastTickTimeMills;
        private Collection<Integer> slots;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder endpoint(Endpoint endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder cacheStat(CacheStat cacheStat) {
            this.cacheStat = cacheStat;
            return this;
        }

        public Builder dataServerState(DataServerState dataServerState) {
            this.dataServerState = dataServerState;
            return this;
        }

        public Builder lastTickTimeMills(long lastTickTimeMills) {
            this.lastTickTimeMills = lastTickTimeMills;
            return this;
        }

        public Builder slots(Collection<Integer> slots) {
            this.slots = slots;
            return this;
        }

        public DataServerView build() {
            // The constructor that takes an explicit time is used, so an unset time is 0, not the
            // current time.
            return new DataServerView(id, endpoint, cacheStat, dataServerState, lastTickTimeMills, slots);
        }
    }
}
