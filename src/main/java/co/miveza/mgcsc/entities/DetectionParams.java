/*
 * Collects tuning values as public mutable fields with default values. The class only stores them
 * and checks no ranges or units, so any caller can overwrite a single value and keep the other
 * defaults.
 */
package co.miveza.mgcsc.entities;

public class DetectionParams {
	public float sensorStableThreshold = 9;
	public int trackingPointLimit = 350;
	public float matchRatioThreshold = 0.3f;
	public int autoTakingDelayFrames = 60;
	public float zoomStepScale = 1;
	public float rotateStepScale = 1;
	public float maxCropScale = 2;
	public int angleTolerance = 45;
	public int maxObjectArea = 10000;
	public float moveTolerance = 0.5f;
	public float faceSizeScale = 100f;
	public float edgeMargin = 0.15f;
	public int minStableFrames = 5;
	public float movementEpsilon = 0.026666667f;
	public float smallMoveThreshold = 0.05f;
	public float holdRatioA = 0.42f;
	public float holdRatioB = 0.42f;
	public float blurThreshold = 0.1f;
	public int maxFaceArea = 10000;
	public int fpsLimit = 60;
	public int retryLimit = 10;
	public int minTrackingFrames = 30;
	public int maxTrackingArea = 20000;
	public int stableFrameCount = 12;
	public float initialOffset = 0;
	public float zoomEdgeRatio = 0.4f;
	public float maxZoomRatio = 2.4f;
	public int rotationMode = 0;
	public int aspectMode = 1;
	/**
	 * Off by default; a caller must set it to true explicitly.
	 */
	public boolean debugEnabled = false;
	public float minSharpness = 0.1f;
	public float minExposure = 0.25f;
}
