/*
 * Tracks one data server as a mutable record: its numeric id, current endpoint, cache statistics,
 * state, last heartbeat time and the set of slot numbers assigned to it. Records are made from a
 * StorageID, either by constructor or through Builder, and are then changed in place.
 * updateHeartbeat refreshes the endpoint and stats, sets OK and stamps the current time.
 * markExpired sets EXPIRED, and markServerStale clears the endpoint to UNKNOWN and sets NEW. Each
 * mutator returns this for chaining. Equality and hash use only the id, so a record stays the same
 * map or set key while its other fields change.
 */
package io.proton.core.meta.server;

import io.proton.cache.CacheStat;
import io.proton.common.util.Endpoint;
import io.proton.core.entity.BlockLocation;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class DataServerInfo {
    private final long id;
    private Endpoint endpoint;
    private CacheStat cacheStat;
    private DataServerState state;
    private long lastTickTimeMills;
    /**
     * Always a private HashSet, never null; slots() hands out this live set, so changes made
     * through it change the record.
     */
    private Set<Integer> slots;

    /**
     * The heartbeat time defaults to the wall-clock time at construction.
     */
    public DataServerInfo(StorageID storageID, CacheStat cacheStat, DataServerState state, Set<Integer> slots) {
        this(storageID.id(), storageID.endpoint(), cacheStat, state, System.currentTimeMillis(), slots);
    }

    public DataServerInfo(StorageID storageID, CacheStat cacheStat, DataServerState state, long lastTickTimeMills, Set<Integer> slots) {
        this(storageID.id(), storageID.endpoint(), cacheStat, state, lastTickTimeMills, slots);
    }

    private DataServerInfo(
            long id, Endpoint endpoint, CacheStat cacheStat, DataServerState state, long lastTickTimeMills, Set<Integer> slots) {
        this.id = id;
        this.endpoint = endpoint;
        this.cacheStat = cacheStat;
        this.state = state;
        this.lastTickTimeMills = lastTickTimeMills;
        // Copying means later changes to the caller's set are not seen here; a null argument gives
        // an empty set.
        this.slots = slots == null ? Sets.newHashSet() : Sets.newHashSet(slots);
    }

    /**
     * Replaces the whole assignment rather than merging, and duplicates in the collection
     * collapse, so [3, 3, 5] becomes {3, 5}.
     */
    public void updateSlots(Collection<Integer> slots) {
        this.slots = slots == null ? Sets.newHashSet() : Sets.newHashSet(slots);
    }

    public BlockLocation toBlockLocation() {
        // After markServerStale this uses the host and port of Endpoint.UNKNOWN.
        return new BlockLocation(id, endpoint.host(), endpoint.port());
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

    public DataServerInfo markExpired() {
        state = DataServerState.EXPIRED;
        return this;
    }

    public DataServerInfo markServerStale() {
        // The id and slots are kept, so the same record can come back to OK on a later heartbeat
        // with the same id.
        this.endpoint = Endpoint.UNKNOWN;
        state = DataServerState.NEW;
        return this;
    }

    public DataServerInfo updateHeartbeat(StorageID storage, CacheStat newStat) {
        // Throws IllegalStateException when the heartbeat carries a different id; the endpoint may
        // change, the id may not.
        Preconditions.checkState(storage.id() == id);
        this.endpoint = storage.endpoint();
        // The first real heartbeat replaces the shared UNKNOWN instance, so that instance is never
        // reset. Later heartbeats keep the existing CacheStat object and call reset on it, so any
        // reference to it obtained earlier stays current.
        if (this.cacheStat == CacheStat.UNKNOWN) {
            this.cacheStat = newStat;
        } else {
            this.cacheStat.reset(newStat);
        }
        this.state = DataServerState.OK;
        this.lastTickTimeMills = System.currentTimeMillis();

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataServerInfo)) {
            return false;
        }
        DataServerInfo that = (DataServerInfo) o;
        // Only the id counts: two records with id 4 are equal even when their endpoints and states
        // differ.
        return this.id == that.id();
    }


    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Slots are left out of this text.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("endpoint", endpoint)
                .add("cacheStat", cacheStat)
                .add("state", state)
                .add("lastTickTimeMills", lastTickTimeMills)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private StorageID storageID;
        private CacheStat cacheStat;
        private DataServerState dataServerState;
        private long lastTickTimeMills;
        private Set<Integer> slots;

        public Builder storageID(StorageID storageID) {
            this.storageID = storageID;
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

        public Builder slots(Set<Integer> slots) {
            this.slots = slots;
            return this;
        }

        /**
         * The cache stat object is shared with the source record. The slots set is passed along,
         * but build copies it, so the new record gets its own set.
         */
        public Builder copy(DataServerInfo dsInfo) {
            this.storageID = StorageID.of(dsInfo.id(), dsInfo.endpoint);
            this.cacheStat = dsInfo.cacheStat();
            this.dataServerState = dsInfo.state();
            this.lastTickTimeMills = dsInfo.lastTickTimeMills();
            this.slots = dsInfo.slots;
            return this;
        }

        /**
         * storageID must be set, because the constructor reads its id and endpoint. An unset
         * lastTickTimeMills stays 0 and is not replaced by the current time.
         */
        public DataServerInfo build() {
            return new DataServerInfo(storageID, cacheStat, dataServerState, lastTickTimeMills, slots);
        }
    }
}
