/*
 * Holds three integer lens positions, either given directly or derived from a focus distance. The
 * derived form interpolates linearly in a fixed distance-to-code table and clamps to the first or
 * last row outside its range. It then doubles the codes when maxRes is 1023 and adds pos to each
 * one. The positions cannot change after construction.
 */
package com.samsung.android.camera.core2.container;

public class AIFLensPos {
    private final int pos1;
    private final int pos2;
    private final int pos3;

    public AIFLensPos(int pos1, int pos2, int pos3) {
        this.pos1 = pos1;
        this.pos2 = pos2;
        this.pos3 = pos3;
    }

    /**
     * For distance 17, between rows 15 and 20, the codes are -20, -27 and 35. With maxRes 1023
     * they double to -40, -54 and 70, and pos 100 turns them into 60, 46 and 170.
     */
    public AIFLensPos(int pos, int maxRes, float currentFocusDistanceInMeter) {
        int position1 = 0;
        int position2 = 0;
        int position3 = 0;
        int stepOffset;

        // Any distance at or below the first row's distance takes that row's codes unchanged.
        if (currentFocusDistanceInMeter <= LensStepInfo.getLensStepInfo()[0].distance) {
            position1 = LensStepInfo.getLensStepInfo()[0].code[0];
            position2 = LensStepInfo.getLensStepInfo()[0].code[1];
            position3 = LensStepInfo.getLensStepInfo()[0].code[2];
        } else if (currentFocusDistanceInMeter >= LensStepInfo.getLensStepInfo()[LensStepInfo.getLensStepInfo().length - 1].distance) {
            position1 = LensStepInfo.getLensStepInfo()[LensStepInfo.getLensStepInfo().length - 1].code[0];
            position2 = LensStepInfo.getLensStepInfo()[LensStepInfo.getLensStepInfo().length - 1].code[1];
            position3 = LensStepInfo.getLensStepInfo()[LensStepInfo.getLensStepInfo().length - 1].code[2];
        } else {
            // Rows are in ascending distance order, so the first row beyond the input bounds it
            // from above and row k-1 bounds it from below. A NaN distance fails every comparison
            // and leaves all three positions at 0.
            for (int k = 1; k < LensStepInfo.getLensStepInfo().length; k++) {
                if (currentFocusDistanceInMeter < LensStepInfo.getLensStepInfo()[k].distance) {
                    // linear interpolation between the two neighbouring steps
                    int[] lensPos = new int[3];
                    for (int i = 0; i < lensPos.length; i++) {
                        int currentLensPos = LensStepInfo.getLensStepInfo()[k].code[i];
                        // temp is the slope between rows k-1 and k, and b is the intercept, so the
                        // line passes through both rows' codes.
                        float temp = (float) (currentLensPos - LensStepInfo.getLensStepInfo()[k - 1].code[i]) /
                                (float) (LensStepInfo.getLensStepInfo()[k].distance - LensStepInfo.getLensStepInfo()[k - 1].distance);
                        float b = ((float) LensStepInfo.getLensStepInfo()[k - 1].code[i]) - (temp * ((float) LensStepInfo.getLensStepInfo()[k - 1].distance));
                        // The int cast truncates toward zero, so -20.2 becomes -20, not -21.
                        int tempDac = (int) ((temp * currentFocusDistanceInMeter) + b);
                        lensPos[i] = tempDac;
                    }
                    position1 = lensPos[0];
                    position2 = lensPos[1];
                    position3 = lensPos[2];
                    break;
                }
            }
        }

        // Only a maxRes of exactly 1023 doubles the codes, and pos is added after the scaling.
        if (maxRes == 1023) {
            stepOffset = 2;
        } else {
            stepOffset = 1;
        }
        position1 *= stepOffset;
        position2 *= stepOffset;
        position3 *= stepOffset;
        pos1 = position1 + pos;
        pos2 = position2 + pos;
        pos3 = position3 + pos;
    }

    public int getPos1() {
        return pos1;
    }

    public int getPos2() {
        return pos2;
    }

    public int getPos3() {
        return pos3;
    }

    @Override
    public String toString() {
        return "LensPosition" +
                "{position1 = " + pos1 +
                ", position2 = " + pos2 +
                ", position3 = " + pos3 +
                '}';
    }

    private static class LensStepInfo {
        public int distance;
        public int[] code;

        public LensStepInfo(int distance, int[] code) {
            this.distance = distance;
            this.code = code;
        }

        /**
         * Each call builds a fresh table, so changes made by one caller never reach later lookups.
         */
        static LensStepInfo[] getLensStepInfo() {
            LensStepInfo[] LENS_STEP_INFO =
                    new LensStepInfo[]{
                            new LensStepInfo(10, new int[]{-30, -48, 10}),
                            new LensStepInfo(11, new int[]{-27, -44, 11}),
                            new LensStepInfo(12, new int[]{-26, -40, 17}),
                            new LensStepInfo(13, new int[]{-26, -37, 23}),
                            new LensStepInfo(14, new int[]{-25, -34, 32}),
                            new LensStepInfo(15, new int[]{-23, -31, 34}),
                            new LensStepInfo(20, new int[]{-16, -22, 37}),
                            new LensStepInfo(30, new int[]{-9, -12, 41}),
                            new LensStepInfo(40, new int[]{-6, -8, 46}),
                            new LensStepInfo(50, new int[]{-4, -6, 55})
                    };
            return LENS_STEP_INFO;
        }
    }
}
