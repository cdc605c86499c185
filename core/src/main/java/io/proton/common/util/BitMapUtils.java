package io.proton.common.util;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Bitmap stored as a byte array: value x is bit (x & 7) of byte (x >> 3).
 */
public class BitMapUtils {
    private static SortedSet<Integer> EMPTY_SET = Collections.unmodifiableSortedSet(new TreeSet<Integer>());
    private static final int[] MASKS = new int[8];
    private static final int[] UNMASKS = new int[8];
    /**
     * BASE_VALUES[b] lists the set bit positions of byte value b; for example 5 gives {0, 2}.
     */
    private static final SortedSet<Integer>[] BASE_VALUES = new SortedSet[256];

    static {
        MASKS[0] = 1;
        MASKS[1] = 2;
        MASKS[2] = 4;
        MASKS[3] = 8;
        MASKS[4] = 16;
        MASKS[5] = 32;
        MASKS[6] = 64;
        MASKS[7] = 128;

        // not operator
        UNMASKS[0] = 0xff ^ MASKS[0];
        UNMASKS[1] = 0xff ^ MASKS[1];
        UNMASKS[2] = 0xff ^ MASKS[2];
        UNMASKS[3] = 0xff ^ MASKS[3];
        UNMASKS[4] = 0xff ^ MASKS[4];
        UNMASKS[5] = 0xff ^ MASKS[5];
        UNMASKS[6] = 0xff ^ MASKS[6];
        UNMASKS[7] = 0xff ^ MASKS[7];

        // pre-calculate index list with BASE_VALUES for a specified base integer in range [0, 255]
        for (int i = 0; i <= 255; i++) {
            SortedSet<Integer> values = new TreeSet<>();
            for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                if ((MASKS[bitIndex] & i) != 0) {
                    values.add(bitIndex);
                }
            }
            BASE_VALUES[i] = values;
        }
    }

    private BitMapUtils() {
    }

    /**
     * Create byte array used for bitmap with size 'max'
     *
     * @param max the max value that will be set
     * @return the byte array of bitmap
     */
    public static byte[] create(int max) {
        Preconditions.checkArgument(max >= 0, "max must >= 0");
        // Holds values 0 to max; for example max 8 needs bit 0 of byte 1, so 2 bytes.
        return new byte[(max / 8) + 1];
    }

    /**
     * Create default byte array used for bitmap.
     *
     * @return the byte array of bitmap
     */
    public static byte[] create() {
        return new byte[1];
    }

    /**
     * Add specified index to byte array of Bitmap.
     *
     * @param bitmap byte array of bitmap. If index exceeds the max value, bitmap will be re-created and copied
     * @param x      the index to add
     * @return byte array of Bitmap
     */
    public static byte[] add(byte[] bitmap, int x) {
        Preconditions.checkArgument(x >= 0, "x must >= 0");
        int byteIndex = x >> 3;
        int offset = x & 7;
        // The array is grown only when needed; callers must use the returned array, which may be
        // new.
        if (byteIndex < bitmap.length) {
            bitmap[byteIndex] |= MASKS[offset];
            return bitmap;
        } else {
            // Growth is exact to x: adding 20 to a 1-byte map gives 3 bytes with the old byte
            // copied.
            byte[] newBitmap = create(x);
            for (int i = 0; i < newBitmap.length; i++) {
                newBitmap[i] = i < bitmap.length ? bitmap[i] : 0;
            }
            newBitmap[byteIndex] |= MASKS[offset];
            return newBitmap;
        }
    }

    /**
     * Add a list of index to byte array of Bitmap.
     *
     * @param bitmap byte array of bitmap. If index exceeds the max value, bitmap will be re-created and copied
     * @param values the value list to add
     * @return byte array of Bitmap
     */
    public static byte[] add(byte[] bitmap, List<Integer> values) {
        for (Integer x : values) {
            bitmap = add(bitmap, x);
        }
        return bitmap;
    }

    /**
     * Remove specified index from byte array of Bitmap.
     *
     * @param bitmap byte array of bitmap. If index exceeds the max value, bitmap will be returned directly
     * @param x      the index to remove
     * @return byte array of Bitmap
     */
    public static byte[] remove(byte[] bitmap, int x) {
        Preconditions.checkArgument(x >= 0, "x must >= 0");
        int byteIndex = x >> 3;
        int offset = x & 7;
        // Indexes beyond the array are already absent, so nothing changes and no copy is made.
        if (byteIndex < bitmap.length) {
            bitmap[byteIndex] &= UNMASKS[offset];
        }
        return bitmap;
    }

    /**
     * Check if index is contained in byte array of Bitmap.
     *
     * @param bitmap byte array of bitmap
     * @param x      the specified index
     * @return boolean value
     */
    public static boolean contains(byte[] bitmap, int x) {
        Preconditions.checkArgument(x >= 0, "x must >= 0");
        int byteIndex = x >> 3;
        int offset = x & 7;
        if (byteIndex < bitmap.length) {
            return (bitmap[byteIndex] & MASKS[offset]) != 0;
        }
        return false;
    }

    /**
     * Check if target byte array of bitmap is empty.
     *
     * @param bitmap the byte array of bitmap
     * @return boolean value
     */
    public static boolean isEmpty(byte[] bitmap) {
        for (byte b : bitmap) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get index list of byte array of Bitmap.
     *
     * @param bitmap byte array of bitmap
     * @return SortedSet value
     */
    public static SortedSet<Integer> values(byte[] bitmap) {

        // A null bitmap is treated as empty and gets an unmodifiable empty set.
        if (bitmap == null) {
            return EMPTY_SET;
        }

        // pre-calculated bitmap array whose size is 1
        if (bitmap.length == 1) {
            return Collections.unmodifiableSortedSet(BASE_VALUES[0xff & bitmap[0]]);
        }

        SortedSet<Integer> values = new TreeSet<>();
        for (int byteIndex = 0; byteIndex < bitmap.length; byteIndex++) {
            // Masking with 0xff turns a signed byte into an index from 0 to 255; for example -128
            // becomes 128.
            for (int x : BASE_VALUES[0xff & bitmap[byteIndex]]) {
                // Bit x of byte i stands for value i*8 + x; bit 3 of byte 2 is 19.
                values.add(byteIndex * 8 + x);
            }
        }
        return values;
    }
}
