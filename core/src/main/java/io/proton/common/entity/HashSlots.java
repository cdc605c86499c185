package io.proton.common.entity;

import io.proton.shaded.com.google.common.hash.Hashing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps binary keys onto a fixed ring of 16384 slots, numbered 0 to 16383.
 */
public class HashSlots {
    public static final int SLOT_NUM = 16384;

    private static Set<Integer> SLOTS;

    static {
        Set<Integer> slots = new HashSet<>(SLOT_NUM);
        for (int i = 0; i < SLOT_NUM; i++) {
            slots.add(i);
        }
        // The set is built once and is read-only, so every caller of slots() shares the same
        // instance.
        SLOTS = Collections.unmodifiableSet(slots);
    }

    private HashSlots() {
    }

    public static Set<Integer> slots() {
        return SLOTS;
    }

    /**
     * Gets the slot of the given binary key.
     *
     * @param key the key
     * @return the slot
     */
    public static int slot(byte[] key) {
        // Only the first 32 bits of the 128-bit murmur3 hash are used. Math.abs of
        // Integer.MIN_VALUE stays negative, but that value is a multiple of 16384, so the
        // remainder is 0 and the slot stays in range. For example, a hash of 20000 gives 20000 %
        // 16384 = 3616.
        int hash = Math.abs(Hashing.murmur3_128().hashBytes(key).asInt());
        return hash % SLOT_NUM;
    }

    /**
     * Gets the slot of the given binary keys.
     *
     * @param k0 the first key
     * @param k1 the second key
     * @return the slot
     */
    public static int slot(byte[] k0, byte[] k1) {
        // The keys are fed in order with no separator, so (ab, c) and (a, bc) hash to the same
        // slot.
        int hash = Math.abs(Hashing.murmur3_128().newHasher().putBytes(k0).putBytes(k1).hash().asInt());
        return hash % SLOT_NUM;
    }

    /**
     * Gets the slot of the given binary keys.
     *
     * @param k0  the first key
     * @param k1  the second key
     * @param k2 the third key
     * @return the slot
     */
    public static int slot(byte[] k0, byte[] k1, byte[] k2) {
        int hash = Math.abs(Hashing.murmur3_128().newHasher().putBytes(k0).putBytes(k1).putBytes(k2).hash().asInt());
        return hash % SLOT_NUM;
    }
}
