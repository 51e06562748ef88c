/*
 * Holds default tuning values as mutable public fields with no logic. Nothing here reads, checks
 * or bounds them, so, for example, minArea is not kept below maxArea, and a caller may overwrite
 * any field after construction.
 */
package co.miveza.mgcsc.v2.params;

/**
 * No field is static or final, so each new instance starts with its own copy of these defaults,
 * and a change to one instance does not reach another.
 */
public class TuningParams {
    public float boostScale = 9f;
    public int gridSize = 50;
    public float edgeWeight = 5f;
    public int thirdsWeight = 60;

    public float faceWeight = 1f;
    public float personWeight = 1f;
    public float petWeight = 2f;
    public int faceMinSize = 45;
    public int personMinSize = 42;
    public int petMinSize = 48;
    public int maxIterations = 10000;

    public float detailThreshold = 0.5f;
    public float maxScore = 100f;
    public float minOverlap = 0.15f;

    public int scaleSteps = 3;
    public float stepSize = 0.026666667f;

    public float skinWeight = 0.05f;
    public float saturationWeight = 0.42f;
    public float brightnessWeight = 0.42f;
    public float ruleOfThirdsWeight = 0.1f;
    public float borderPenalty = 0.02f;

    public int minArea = 400;
    public int maxArea = 10000;
    public int sampleSize = 60;

    public int cellCount = 10;
    public int blockSize = 30;

    public int maxPixels = 20000;

    public int windowCount = 12;

    public float offsetX = 0.0f;
    public float offsetY = 0.4f;
    public int startIndex = 0;

    public float zoomLimit = 2.4f;

    public int baseIndex = 0;

    public int rotationStep = 1;

    public int timeoutMs = 500;

    public float overlapWeight = 0.15f;
    public int iterationLimit = 35;

    public boolean useGpu = true;

    public int sigmaLevels = 3;

    public boolean debugEnabled = false;

    public float pruneRatio = 0.5f;
    public float scoreFloor = 0.1f;
    public float diversityWeight = 0.25f;
    public int groupCount = 2;

    public int engineMode = 2;
}
