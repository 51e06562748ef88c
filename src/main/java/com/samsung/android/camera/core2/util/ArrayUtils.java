/*
 * Static helpers for capability values: a membership test, in-place sorting of sizes and integer
 * ranges, conversion of flat int or long arrays into Range objects, a largest-size lookup, byte
 * array joining, and boxing of any array. All but toObjectArray accept null and answer with false,
 * null, an empty list or the input itself; toObjectArray needs a non-null array.
 */
package com.samsung.android.camera.core2.util;

import android.util.Range;
import android.util.Size;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Array helpers for capability values. Sort order 0 is descending (largest first), other values
 * ascending.
 */
public class ArrayUtils {
    /**
     * Sizes are ordered by area, computed as a long so a large width times height cannot overflow
     * int, with width breaking ties. Example: 3840x2160 (8294400) comes before 4000x3000
     * (12000000); 2000x500 and 1000x1000 have the same area, so 1000x1000 comes first by width.
     */
    private static final Comparator<Size> SIZE_ASCENDING =
            Comparator.comparingLong((Size s) -> (long) s.getWidth() * s.getHeight()).thenComparingInt(Size::getWidth);
    /**
     * Ranges are ordered by upper bound, then lower bound. Example: [15,30] comes before [24,30],
     * and both come before [30,60].
     */
    private static final Comparator<Range<Integer>> RANGE_ASCENDING =
            Comparator.comparing((Range<Integer> r) -> r.getUpper()).thenComparing(Range::getLower);

    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }

    public static List<Size> sortSizeList(List<Size> list, int order) {
        if (list != null) {
            // Sorts the given list in place and returns the same object. Order 0 reverses the
            // comparator, so the largest area comes first.
            list.sort(order == 0 ? SIZE_ASCENDING.reversed() : SIZE_ASCENDING);
        }
        return list;
    }

    public static Size[] sortSizeArray(Size[] array, int order) {
        if (array != null) {
            Arrays.sort(array, order == 0 ? SIZE_ASCENDING.reversed() : SIZE_ASCENDING);
        }
        return array;
    }

    public static Range<Integer>[] sortIntegerRangeArray(Range<Integer>[] array, int order) {
        if (array != null) {
            // Sorts in place like sortSizeArray; order 0 puts the highest upper bound first.
            Arrays.sort(array, order == 0 ? RANGE_ASCENDING.reversed() : RANGE_ASCENDING);
        }
        return array;
    }

    /**
     * @param array {lower, upper}
     */
    public static Range<Integer> convertIntArrayToRange(int[] array) {
        // Fewer than two elements give null, and elements after the second are ignored. Range
        // throws IllegalArgumentException when lower is greater than upper.
        return (array == null || array.length < 2) ? null : new Range<>(array[0], array[1]);
    }

    /**
     * @param array lower, upper pairs
     */
    public static List<Range<Integer>> convertIntArrayToRangeList(int[] array) {
        List<Range<Integer>> list = new ArrayList<>();
        if (array != null) {
            // The test i + 1 < length stops before a trailing value with no partner, so {1, 2, 3}
            // yields only [1, 2].
            for (int i = 0; i + 1 < array.length; i += 2) {
                list.add(new Range<>(array[i], array[i + 1]));
            }
        }
        return list;
    }

    public static Range<Long> convertLongArrayToRange(long[] array) {
        return (array == null || array.length < 2) ? null : new Range<>(array[0], array[1]);
    }

    public static Size getMaxSize(List<Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // max with the ascending comparator picks the largest area, and the wider size on a tie;
        // the empty case is handled above, so get() always finds a value.
        return sizes.stream().max(SIZE_ASCENDING).get();
    }

    /**
     * Whenever either input is non-null, a new array is returned, so the result never shares
     * storage with the arguments; both null gives null.
     */
    public static byte[] addAll(byte[] first, byte[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        // copyOf makes an array of the combined length with first at the start and zeros after it;
        // arraycopy then fills that tail with second.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * boxes the elements of any array, primitive or not
     */
    public static Object[] toObjectArray(Object array) {
        // Array.get boxes primitive elements, so an int[] becomes Integer objects; elements of an
        // object array are copied by reference.
        int length = Array.getLength(array);
        Object[] result = new Object[length];
        for (int i = 0; i < length; i++) {
            result[i] = Array.get(array, i);
        }
        return result;
    }
}
