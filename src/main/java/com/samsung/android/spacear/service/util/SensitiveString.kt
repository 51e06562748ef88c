/*
 * Masks any string with one fixed value, discarding its content and length.
 */
package com.samsung.android.spacear.service.util

fun String.redact(): String = "===="
