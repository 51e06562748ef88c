/*
 * Holds the state of one guidance step: a status code from the constants below, a suggestion mode,
 * zoom, move and angle amounts, a shutter timer, and the item shown on screen. Status starts at
 * STATUS_NOT_STABLE_AF, while shutterTimer and suggestionMode start at -1. copy duplicates a
 * state, deep-copying only the display item, so the crop list and benchmark map stay shared
 * between copies.
 */
package co.miveza.mgcsc.entities;

import java.util.HashMap;
import java.util.List;

/**
 * suggestion state
 */
public class MovementSuggestion {
    public static final int STATUS_NOT_STABLE_SENSOR_AND_BV = 1;
    public static final int STATUS_TARGET_FOUND = 4;
    public static int STATUS_TARGET_REACHED_AF_FOCUSED = 5;
    public static final int STATUS_TARGET_REACHED = 5;
    public static final int STATUS_MOVEMENT_REACHED = 6;
    public static final int STATUS_ROTATION_REACHED = 7;
    public static final int STATUS_TARGET_LOST = 8;
    public static final int STATUS_NO_TARGET_FOUND = 9;
    public static final int STATUS_NEED_RESET = 10;
    public static final int STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING = 11;
    public static final int STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING = 12;
    public static final int STATUS_START_PROCESSING_NEXT_FRAME = 13;
    public static final int STATUS_NOT_STABLE_AF = 14;
    public static final int STATUS_TARGET_TRACKING = 18;
    public static final int STATUS_CHECK_STABLE_TO_RESET_NO_SUGGESTION = 19;
    public static final int STATUS_IN_PROCESSING = 20;
    public static final int STATUS_DETETCTING_MOVING_INTEREFERENCE = 21;
    public static final int STATUS_CHECK_STOP_MOVING_TO_RESET = 22;
    /**
     * tracked win
     */
    public List smartCropRects;
    /**
     * cur status
     */
    public int status = STATUS_NOT_STABLE_AF;
    /**
     * Starts at -1; other values must be set by the caller.
     */
    public int shutterTimer = -1;
    /**
     * cur suggestion operation info
     */
    public int suggestionMode = -1;
    public double zoomRatio;
    public float moveX;
    public float moveY;
    public float angle;

    // suggestion for gui
    public SuggestionItem suggestionItem;
    // debug benchmark
    public HashMap<String, Long> benchmarkMap;

    /**
     * Returns a plain MovementSuggestion even when called on a subclass, so subclass fields such
     * as vpnResults are not carried over.
     */
    public MovementSuggestion copy() {
        MovementSuggestion copy = new MovementSuggestion();
        copy.status = status;
        copy.zoomRatio = zoomRatio;
        copy.moveX = moveX;
        copy.moveY = moveY;
        copy.angle = angle;
        copy.shutterTimer = shutterTimer;
        // Needs suggestionItem to be non-null, otherwise this line throws NullPointerException;
        // the item gets its own copy through SuggestionItem.copy.
        copy.suggestionItem = suggestionItem.copy();
        // Shared by reference, so entries written through the copy also appear in the original,
        // and the same holds for smartCropRects.
        copy.benchmarkMap = benchmarkMap;
        copy.suggestionMode = suggestionMode;
        copy.smartCropRects = smartCropRects;
        return copy;
    }
}
