/*
 * Tracks which repeating-request keys are active for each RepeatingMode, keeping each mode's keys
 * in a priority queue headed by its highest frame-rate ratio. It tells callers whether turning a
 * key on or off requires repeating to restart. enableRepeatingKey adds or removes keys through
 * setRepeatingKey, comparing against the max rate saved by backUpCurMaxRepeatingFrameRate. It also
 * applies the rules that tie PREVIEW_SURFACE and MAIN_PREVIEW_CALLBACK to
 * MAIN_PREVIEW_CALLBACK_ONLY. calculateRepeatingCount turns each active queue's head ratio into
 * per-mode counts stored on the RepeatingMode constants, which getRepeatingCount reads back. Every
 * public method synchronizes on the instance.
 */
package com.samsung.android.camera.core2.maker;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.function.BiConsumer;

/**
 * Manager class to control request repeating mode of specific maker instance.
 * When enabled property of repeating mode is about to be changed, this class decides whether restarting repeating is required or not.
 */
public class MakerRepeatingModeManager {
    /**
     * These keys are static objects, all with id 0 and told apart by name and mode. Their frame
     * rate is mutable, so a change made through one manager is seen by every manager that uses
     * them.
     */
    protected final static RepeatingKey REPEATING_KEY_PREVIEW_SURFACE = new RepeatingKey(0, "PREVIEW_SURFACE", RepeatingMode.PREVIEW_SURFACE);
    protected final static RepeatingKey REPEATING_KEY_PREVIEW_EXTRA_SURFACE = new RepeatingKey(0, "PREVIEW_EXTRA_SURFACE", RepeatingMode.PREVIEW_EXTRA_SURFACE);
    protected final static RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK = new RepeatingKey(0, "MAIN_PREVIEW_CALLBACK", RepeatingMode.MAIN_PREVIEW_CALLBACK);
    protected final static RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK_ONLY = new RepeatingKey(0, "MAIN_PREVIEW_CALLBACK_ONLY", RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY);
    protected final static RepeatingKey REPEATING_KEY_SUB_PREVIEW_CALLBACK = new RepeatingKey(0, "SUB_PREVIEW_CALLBACK", RepeatingMode.SUB_PREVIEW_CALLBACK);
    protected final static RepeatingKey REPEATING_KEY_PREVIEW_DEPTH = new RepeatingKey(0, "PREVIEW_DEPTH", RepeatingMode.PREVIEW_DEPTH);
    protected final static RepeatingKey REPEATING_KEY_PREVIEW_AR_CORE = new RepeatingKey(0, "PREVIEW_AR_CORE", RepeatingMode.PREVIEW_AR_CORE);
    protected final static RepeatingKey REPEATING_KEY_FIRST_RECORD_SURFACE = new RepeatingKey(0, "FIRST_RECORD_SURFACE", RepeatingMode.FIRST_RECORD_SURFACE);
    protected final static RepeatingKey REPEATING_KEY_SECOND_RECORD_SURFACE = new RepeatingKey(0, "SECOND_RECORD_SURFACE", RepeatingMode.SECOND_RECORD_SURFACE);
    private final CLog.Tag MAKER_REPEATING_MODE_MANAGER_TAG;
    /**
     * Repeating mode list for activated surface.
     *
     * This value is updated when client calls {@link #enableRepeatingKey(RepeatingKey, PublicMetadata.FrameRate, boolean)}.
     * Key : RepeatingMode. When field is initiated, an empty queue is set for every mode.
     * Value : PriorityQueue<RepeatingKey>
     */
    private final Map<RepeatingMode, PriorityQueue<RepeatingKey>> mActivatedRepeatingModeMap = new EnumMap<>(RepeatingMode.class);
    /** Current max repeating frameRate.  */
    private PublicMetadata.FrameRate mCurrentMaxRepeatingFrameRate = PublicMetadata.FrameRate.RATIO_NONE;

    /**
     * Puts an empty queue in place for every mode, so later lookups by mode never return null.
     */
    public MakerRepeatingModeManager(CLog.Tag tag) {
        MAKER_REPEATING_MODE_MANAGER_TAG = tag;
        Arrays.stream(RepeatingMode.values())
                .forEach(v -> mActivatedRepeatingModeMap.put(v, new PriorityQueue<>()));
    }

    /** To control repeating request.
     *  @param repeatingKey repeating key
     *  @param frameRate frame rate
     *  @param repeatingEnable repeating enable
     *  @return whether you need to restart repeating or not.
     */
    public synchronized boolean enableRepeatingKey(RepeatingKey repeatingKey, PublicMetadata.FrameRate frameRate, boolean repeatingEnable) {
        PriorityQueue<RepeatingKey> repeatingKeys = mActivatedRepeatingModeMap.get(repeatingKey.getMode());
        boolean containRepeatingKey = repeatingKeys.contains(repeatingKey);
        /** when frame rate of repeating key is changed  */
        if (repeatingEnable && containRepeatingKey && !repeatingKey.getFrameRate().equals(frameRate)) {
            // The queue is ordered by frame rate, so a queued key whose rate is about to change is
            // taken out first. The delegated call then sees it as absent and adds it back at the
            // new rate, placing it correctly in the heap.
            repeatingKeys.remove(repeatingKey);
        }
        repeatingKey.setFrameRate(frameRate);
        return enableRepeatingKey(repeatingKey, repeatingEnable);
    }

    /** To control repeating request.
     *  @param repeatingKey repeating key
     *  @param repeatingEnable repeating enable
     *  @return whether you need to restart repeating or not.
     */
    public synchronized boolean enableRepeatingKey(RepeatingKey repeatingKey, boolean repeatingEnable) {
        PriorityQueue<RepeatingKey> repeatingKeys = mActivatedRepeatingModeMap.get(repeatingKey.getMode());
        boolean containRepeatingKey = repeatingKeys.contains(repeatingKey);
        // Enabling a key that is already queued, or disabling one that is absent, changes nothing
        // and reports that no restart is needed.
        if (repeatingEnable == containRepeatingKey) {
            CLog.w(MAKER_REPEATING_MODE_MANAGER_TAG, "enableRepeatingKey - this repeatingKey(%s) is in the same condition. (enable: %b)", repeatingKey, repeatingEnable);
            return false;
        }
        // Records whether the queue was empty before the change; comparing this with its emptiness
        // afterwards detects the mode switching on or off.
        boolean beforeEnabled = repeatingKeys.isEmpty();
        boolean maxRepeatingFrameRateChanged = setRepeatingKey(repeatingKey, repeatingEnable);
        /*
         * The isRepeating could be changed:
         *   i) emptiness of the queue is changed.
         *   ii) the max repeating FrameRate has been changed.
         */
        boolean isRepeatChanged = (beforeEnabled != repeatingKeys.isEmpty()) || maxRepeatingFrameRateChanged;
        /*
         * While MAIN_PREVIEW_CALLBACK_ONLY is active, changes of PREVIEW_SURFACE and MAIN_PREVIEW_CALLBACK
         * don't require a restart of repeating.
         */
        switch (repeatingKey.getMode()) {
            // Example: PREVIEW_SURFACE turns on while a MAIN_PREVIEW_CALLBACK_ONLY key is queued.
            // isRepeatChanged is true, but the callback-only queue is not empty, so false is
            // returned.
            case PREVIEW_SURFACE:
                return !isRepeatChanged || !mActivatedRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty() ? false : true;
            case MAIN_PREVIEW_CALLBACK:
                return !isRepeatChanged || !mActivatedRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty() ? false : true;
            // A callback-only change reports no restart while MAIN_PREVIEW_CALLBACK has a key and
            // PREVIEW_SURFACE has none; in every other case, any change reports a restart.
            case MAIN_PREVIEW_CALLBACK_ONLY:
                return !isRepeatChanged
                        || (!mActivatedRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty() && mActivatedRepeatingModeMap.get(RepeatingMode.PREVIEW_SURFACE).isEmpty())
                        ? false : true;
            // Every other mode restarts exactly when its emptiness or its max frame rate changed.
            default:
                return isRepeatChanged;
        }
    }

    /**
     * Clears the saved max to RATIO_NONE, then copies the rate of this mode's head key, which has
     * the highest ratio. This is one field shared by all modes, so it holds whichever mode was
     * backed up last, and setRepeatingKey compares against it.
     */
    public synchronized void backUpCurMaxRepeatingFrameRate(RepeatingKey repeatingKey) {
        PriorityQueue<RepeatingKey> repeatingKeys = mActivatedRepeatingModeMap.get(repeatingKey.getMode());
        mCurrentMaxRepeatingFrameRate = PublicMetadata.FrameRate.RATIO_NONE;
        if (!repeatingKeys.isEmpty()) {
            RepeatingKey repeatingKeyPeek = repeatingKeys.peek();
            if (repeatingKeyPeek != null) {
                mCurrentMaxRepeatingFrameRate = repeatingKeyPeek.getFrameRate();
            }
        }
    }

    /** Get repeating count of specific repeatingMode.
     *  Return 0, when repeating mode is disabled.
     */
    public synchronized int getRepeatingCount(RepeatingMode requestRepeatingMode, boolean aeEsHdrParam) {
        // Returns 0 whenever aeEsHdrParam is false, whatever state the mode is in.
        if (!aeEsHdrParam) return 0;
        return getRepeatingCount(requestRepeatingMode);
    }

    public synchronized int getRepeatingCount(RepeatingMode requestRepeatingMode) {
        if (!isRepeatingModeEnabled(requestRepeatingMode)) return 0;
        else {
            /** PREVIEW_CALLBACK count of MAIN_PREVIEW_CALLBACK is same with MAIN_PREVIEW_CALLBACK_ONLY. */
            if (requestRepeatingMode == RepeatingMode.MAIN_PREVIEW_CALLBACK) {
                // The count is read from the enum constant, as last set by
                // calculateRepeatingCount; a positive callback-only count replaces the main
                // callback mode's own count.
                int currentCallbackRepeatingValue = RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY.getRepeatingCount();
                if (currentCallbackRepeatingValue > 0) return currentCallbackRepeatingValue;
            }
            return requestRepeatingMode.getRepeatingCount();
        }
    }

    public synchronized boolean isRepeatingModeEnabled(RepeatingMode requestRepeatingMode) {
        CLog.v(MAKER_REPEATING_MODE_MANAGER_TAG, "isRepeatingModeEnabled - " + requestRepeatingMode);
        PriorityQueue<RepeatingKey> requestRepeatKeys = mActivatedRepeatingModeMap.get(requestRepeatingMode);
        boolean isRepeatingModeEnabled = !requestRepeatKeys.isEmpty();
        switch (requestRepeatingMode) {
            // PREVIEW_SURFACE reads as disabled while callback-only keys are queued. Each callback
            // mode reads as enabled when either callback queue has a key; for example, a single
            // MAIN_PREVIEW_CALLBACK key makes both callback modes report enabled.
            case PREVIEW_SURFACE:
                return isRepeatingModeEnabled && mActivatedRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
            case MAIN_PREVIEW_CALLBACK:
                return isRepeatingModeEnabled || !mActivatedRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
            case MAIN_PREVIEW_CALLBACK_ONLY:
                return isRepeatingModeEnabled || !mActivatedRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty();
        }
        return isRepeatingModeEnabled;
    }

    private synchronized boolean setRepeatingKey(RepeatingKey repeatingKey, boolean enabled) {
        PriorityQueue<RepeatingKey> repeatingKeys = mActivatedRepeatingModeMap.get(repeatingKey.getMode());
        CLog.i(MAKER_REPEATING_MODE_MANAGER_TAG, "setRepeatingKey - " + repeatingKey + ", enable: " + enabled);
        // On disable, a change is reported if the queue became empty or if its new head's rate
        // differs from the saved max. The emptiness check comes first, so peek's result is never
        // used on an empty queue.
        if (!enabled) {
            repeatingKeys.remove(repeatingKey);
            /** Changed when the queue became empty or its max frame rate differs from the backed-up one. */
            return repeatingKeys.isEmpty() || !mCurrentMaxRepeatingFrameRate.equals(repeatingKeys.peek().getFrameRate());
        }
        repeatingKeys.add(repeatingKey);
        // On enable, the result is whatever compareFrameRate reports when the saved max is
        // compared with the new key's rate.
        return mCurrentMaxRepeatingFrameRate.compareFrameRate(repeatingKey.getFrameRate());
    }

    public synchronized void reset() {
        CLog.v(MAKER_REPEATING_MODE_MANAGER_TAG, "reset");
        mActivatedRepeatingModeMap.forEach((mode, repeatingKeys) -> {
            // Keys are shared static objects, so each is restored to the RATIO_MAX_PREVIEW_FPS
            // default before its queue is cleared; the saved max and the per-mode counts are left
            // unchanged.
            repeatingKeys.forEach(repeatingKey -> repeatingKey.setFrameRate(PublicMetadata.FrameRate.RATIO_MAX_PREVIEW_FPS));
            repeatingKeys.clear();
        });
    }

    public synchronized void calculateRepeatingCount(Integer maxFps) {
        Map<RepeatingMode, Integer> beforeRepeatingCountMap = new EnumMap<RepeatingMode, Integer>(RepeatingMode.class);
        // Counts are zeroed first, so modes with empty queues end up at 0.
        RepeatingMode.initRepeatingCount();
        // case 1. active mode count
        mActivatedRepeatingModeMap.values().stream()
                .filter(repeatingKeyQueue -> !repeatingKeyQueue.isEmpty())
                .forEach(repeatingKeyQueue -> {
                    RepeatingKey maxRepeatingKey = repeatingKeyQueue.peek();
                    // Each active mode gets maxFps times its head key's ratio, truncated to int;
                    // maxFps is unboxed here, so it must be non-null whenever any queue has a key.
                    int maxFpsByModeFrameRateRatio = (int) (maxFps * maxRepeatingKey.getFrameRateRatio());
                    beforeRepeatingCountMap.put(maxRepeatingKey.getMode(), maxFpsByModeFrameRateRatio);
                });
        // case 2. calculate common divisor
        int divisorByGcd = CalculationUtils.gcd(beforeRepeatingCountMap.values());
        // case 3. setRepeatingCount
        beforeRepeatingCountMap.forEach((BiConsumer<RepeatingMode, Integer>) (repeatingMode, curPhaseFps) -> {
            CLog.i(MAKER_REPEATING_MODE_MANAGER_TAG, "calculateRepeatingCount - " + repeatingMode + ", maxFps : " + curPhaseFps);
            // Dividing by the gcd gives each mode's share per cycle. For example, maxFps 60 with
            // head ratios 1.0 and 0.5 gives 60 and 30, the gcd is 30, and the counts become 2 and
            // 1.
            repeatingMode.setRepeatingCount(curPhaseFps / divisorByGcd);
        });
    }

    /** Repeating request mode. */
    public enum RepeatingMode {
        PREVIEW_SURFACE,
        MAIN_PREVIEW_CALLBACK,
        MAIN_PREVIEW_CALLBACK_ONLY,
        SUB_PREVIEW_CALLBACK,
        PREVIEW_DEPTH,
        PREVIEW_AR_CORE,
        FIRST_RECORD_SURFACE,
        SECOND_RECORD_SURFACE,
        PREVIEW_EXTRA_SURFACE;

        /**
         * Stored on the enum constant itself, so a single count per mode is shared by every
         * manager instance.
         */
        private int repeatingCount;

        public static void initRepeatingCount() {
            Arrays.stream(values())
                    .forEach(mode -> mode.setRepeatingCount(0));
        }

        public int getRepeatingCount() {
            return repeatingCount;
        }

        public void setRepeatingCount(int repeatingCount) {
            this.repeatingCount = repeatingCount;
        }

    }

    /** Key of a repeating request, ordered by frame rate ratio with the highest first.
     */
    protected static class RepeatingKey implements Comparable<RepeatingKey> {
        private final int mId;
        private final String mName;
        private final RepeatingMode mMode;
        /**
         * Used by both equals and compareTo; enableRepeatingKey takes a queued key out of its
         * queue before changing this value.
         */
        private PublicMetadata.FrameRate mFrameRate;

        /**
         * Starts the frame rate at RATIO_MAX_PREVIEW_FPS, the same value that reset restores.
         */
        protected RepeatingKey(int id, String name, RepeatingMode mode) {
            this(id, name, mode, PublicMetadata.FrameRate.RATIO_MAX_PREVIEW_FPS);
        }

        protected RepeatingKey(int id, String name, RepeatingMode mode, PublicMetadata.FrameRate frameRate) {
            mId = id;
            mName = name;
            mMode = mode;
            mFrameRate = frameRate;
        }

        public RepeatingMode getMode() {
            return mMode;
        }

        public PublicMetadata.FrameRate getFrameRate() {
            return mFrameRate;
        }

        public void setFrameRate(PublicMetadata.FrameRate frameRate) {
            mFrameRate = frameRate;
        }

        public float getFrameRateRatio() {
            return mFrameRate.getRationalValue();
        }

        @Override
        public boolean equals(Object o) {
            // The identity check lets a queued key match itself even after its frame rate has
            // changed; otherwise id, name, mode and frame rate must all be equal.
            if (super.equals(o)) {
                return true;
            }
            if (o instanceof RepeatingKey) {
                RepeatingKey otherRepeatingKey = (RepeatingKey) o;
                return mId == otherRepeatingKey.mId
                        && Objects.equals(mName, otherRepeatingKey.mName)
                        && Objects.equals(mMode, otherRepeatingKey.mMode)
                        && Objects.equals(mFrameRate, otherRepeatingKey.mFrameRate);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Orders by descending frame rate ratio.
         */
        @Override
        public int compareTo(RepeatingKey o) {
            // The arguments are swapped so higher ratios sort first and peek returns the highest.
            // For example, comparing 1.0 against 0.5 gives -1, which places the 1.0 key ahead.
            float priorityFloat = this.getFrameRateRatio();
            float otherPriorityFloat = o.getFrameRateRatio();
            return Float.compare(otherPriorityFloat, priorityFloat);
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - id %d, name %s, repeatingMode %s, frameRate %s",
                    getClass().getSimpleName(), mId, mName, mMode, mFrameRate);
        }
    }

}
