/*
 * Static argument guards that throw IllegalArgumentException with a message built from the name
 * argument. Guards that accept a Number compare its doubleValue, so they work for any boxed
 * numeric type.
 */
package com.samsung.android.camera.core2.util;

import android.util.Rational;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Argument checks. Each throws IllegalArgumentException naming the checked argument.
 */
public class ConditionChecker {
    public static void checkNotNull(Object obj) {
        // The message then reads "object must not be null".
        checkNotNull(obj, "object");
    }

    public static void checkNotNull(Object obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void checkPositive(Number value, String name) {
        checkNotNull(value, name);
        // A Float of 0.5 passes, because the comparison is done in double and not after truncating
        // to an integer.
        if (value.doubleValue() <= 0) {
            throw new IllegalArgumentException(name + " must be positive - " + value);
        }
    }

    public static void checkNonnegative(Number value, String name) {
        checkNotNull(value, name);
        if (value.doubleValue() < 0) {
            throw new IllegalArgumentException(name + " must not be negative - " + value);
        }
    }

    public static void checkNotEmpty(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void checkNotEmpty(Collection<?> value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void checkDenominator(Number value, String name) {
        checkNotNull(value, name);
        if (value.doubleValue() == 0) {
            throw new IllegalArgumentException(name + " must not be zero");
        }
    }

    public static void checkDenominator(Rational value, String name) {
        checkNotNull(value, name);
        // A Rational can hold a zero denominator, as in NaN or infinity, so the denominator is
        // checked directly instead of through a numeric value.
        if (value.getDenominator() == 0) {
            throw new IllegalArgumentException(name + " has a zero denominator");
        }
    }

    public static void checkArrayLengthNotZero(Object[] array, String name) {
        // A null array fails with the same message as an empty one.
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void checkArrayElementsNotNull(Object[] array, String name) {
        checkNotNull(array, name);
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                throw new IllegalArgumentException(name + "[" + i + "] must not be null");
            }
        }
    }

    public static <T> void checkArrayElementsContainsValue(T value, T[] array, String name) {
        checkNotNull(array, name);
        for (T element : array) {
            // Objects.equals compares by equals and lets a null value match a null element.
            if (Objects.equals(element, value)) {
                return;
            }
        }
        // The message lists every allowed value and the rejected one, e.g. "mode must be one of
        // [1, 2] - 3".
        throw new IllegalArgumentException(name + " must be one of " + Arrays.toString(array) + " - " + value);
    }
}
