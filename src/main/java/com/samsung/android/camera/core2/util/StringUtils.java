/*
 * Builds readable strings for values whose own toString says little. Pairs and arrays are expanded
 * recursively, with each pair printed as "(first, second)", and images are summed up by size,
 * format and timestamp. It also supplies a comparator that orders numeric strings by their value.
 */
package com.samsung.android.camera.core2.util;

import android.media.Image;
import android.util.Pair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class StringUtils {
    public static String deepToString(Object object) {
        // Pair[] is tested before the general array branch so arrays of pairs keep the pair
        // format; other arrays, primitive ones included, pass through ArrayUtils.toObjectArray
        // first.
        if (object instanceof Pair) {
            return deepToString((Pair<?, ?>) object);
        } else if (object instanceof Pair[]) {
            return deepToString((Pair<?, ?>[]) object);
        } else if (object == null) {
            return "null";
        } else {
            Class<?> clazz = object.getClass();
            return clazz.isArray() ?
                    Arrays.deepToString(ArrayUtils.toObjectArray(object)) :
                    object.toString();
        }
    }

    public static <T1, T2> String deepToString(Pair<T1, T2> pair) {
        return pair == null ?
                "null" :
                String.format(Locale.UK, "(%s, %s)", deepToString(pair.first), deepToString(pair.second));
    }

    public static <T1, T2> String deepToString(Pair<T1, T2>[] pairs) {
        if (pairs == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder("[");
        if (pairs.length > 0) {
            for (Pair<T1, T2> pair : pairs) {
                builder.append(deepToString(pair)).append(", ");
            }
            // Cuts the separator after the last pair, so two pairs give "[(1, 2), (3, 4)]" and an
            // empty array gives "[]".
            builder.delete(builder.lastIndexOf(", "), builder.length());
        }
        return builder.append("]").toString();
    }

    public static String toString(Image image) {
        return image == null ?
                "null" :
                String.format(Locale.UK, "%s - size %dx%d, format %d, timestamp %d",
                        image.getClass().getSimpleName(), image.getWidth(), image.getHeight(), image.getFormat(), image.getTimestamp());
    }

    /**
     * Compares numeric strings by their integer values
     */
    public static class NumComparator implements Comparator<String>, Serializable {

        @Override
        public int compare(String item1, String item2) {
            // Parses both strings as ints, so "9" sorts before "10", unlike plain string order; a
            // non-numeric or null string makes Integer.valueOf throw.
            if (Integer.valueOf(item1) > Integer.valueOf(item2)) {
                return 1;
            }
            if (Integer.valueOf(item1) < Integer.valueOf(item2)) {
                return -1;
            }

            return 0;
        }
    }
}
