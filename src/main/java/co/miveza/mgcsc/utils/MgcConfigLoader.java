/*
 * Builds a DetectionParams from an XML source, either an app asset or a file path, and copies it
 * into a MivezaMGC. Both loaders open a stream and pass it to parseConfig. parseConfig walks the
 * pull-parser events, overwrites one field for each recognised tag whose text parses, and closes
 * the stream. A loader returns null when opening the source throws; parse errors are caught inside
 * and still yield an object. Nothing reaches the engine until applyConfig is called with that
 * result.
 */
package co.miveza.mgcsc.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import co.miveza.mgcsc.apis.MivezaMGC;
import co.miveza.mgcsc.entities.DetectionParams;

import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads DetectionParams from an XML asset or file and pushes them into a MivezaMGC. Each XML tag
 * is stored in a DetectionParams field whose name differs from the tag. applyConfig hands that
 * field to the setter named after the tag, e.g. FaceLogicMarginBottom -> minExposure ->
 * setFaceLogicMarginBottom. A new tag must use the same field on both sides.
 */
public class MgcConfigLoader {
    /**
     * Opens the named asset and parses it. A failure to open, such as a missing asset, prints the
     * stack trace and returns null; bad content inside the asset still yields defaults.
     */
    public static DetectionParams loadConfigFromAssets(Context context, String assetConfigName) {
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(assetConfigName);
            // parseConfig closes the stream in its finally block, so it is not closed here.
            return parseConfig(is);
        } catch (Exception e) {
            // The stack trace is only printed; the caller sees nothing but null.
            e.printStackTrace();
            return null;
        }
    }

    // Values that are missing or cannot be parsed keep their defaults.
    private static DetectionParams parseConfig(InputStream is) {
        // Created before the try, so an error part way through still returns every field set up to
        // that point.
        DetectionParams config = new DetectionParams();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            // The first event is START_DOCUMENT, so the first pass of the loop only advances.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Names are matched exactly and case-sensitively, at any nesting depth.
                        switch (parser.getName()) {
                            case "FaceLogicMarginBottom": {
                                // nextText reads the element's text and leaves the parser on its
                                // END_TAG. An element with child elements makes it throw, which
                                // ends the whole parse in the catch below with earlier fields
                                // kept.
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    // If a tag appears twice, the later value that parses wins,
                                    // because each match overwrites the field.
                                    config.minExposure = floatValue;
                                }
                                break;
                            }
                            case "FaceLogicMarginTop": {
                                // Float tags use Float.parseFloat, which trims surrounding
                                // whitespace and accepts forms like 1e-3, so " 0.5 " parses to
                                // 0.5. An empty element gives an empty string, which fails and
                                // keeps the default.
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.minSharpness = floatValue;
                                }
                                break;
                            }
                            // Integer tags use Integer.parseInt, which rejects surrounding
                            // whitespace and decimals, so "<ShutterTimer> 5 </ShutterTimer>" or a
                            // value of 1.5 keeps the default.
                            case "ShutterTimer": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.maxTrackingArea = intValue;
                                }
                                break;
                            }
                            case "RotationBufferSize": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.stableFrameCount = intValue;
                                }
                                break;
                            }
                            case "BvThresReset": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.minTrackingFrames = intValue;
                                }
                                break;
                            }
                            case "BvThresStart": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.retryLimit = intValue;
                                }
                                break;
                            }
                            case "KeepBvTimeReset": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.fpsLimit = intValue;
                                }
                                break;
                            }
                            case "KeepBvTimeStart": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.maxFaceArea = intValue;
                                }
                                break;
                            }
                            case "StableThresholdShake": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.maxCropScale = floatValue;
                                }
                                break;
                            }
                            case "StableThresholdResetOpt": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.rotateStepScale = floatValue;
                                }
                                break;
                            }
                            case "StableThresholdReset": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.zoomStepScale = floatValue;
                                }
                                break;
                            }
                            case "StableThreshold": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.matchRatioThreshold = floatValue;
                                }
                                break;
                            }
                            case "KeepStableTimeReset": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.autoTakingDelayFrames = intValue;
                                }
                                break;
                            }
                            case "KeepStableTime": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.trackingPointLimit = intValue;
                                }
                                break;
                            }
                            case "ResetDistanceThreshold": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.faceSizeScale = floatValue;
                                }
                                break;
                            }
                            // Parsed as a float, so both 2 and 2.0 are accepted.
                            case "ZoomRatio": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.moveTolerance = floatValue;
                                }
                                break;
                            }
                            // An integer tag, so a value like 12.5 fails parseInt and the default
                            // stays.
                            case "PitchThreshold": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.angleTolerance = intValue;
                                }
                                break;
                            }
                            case "KeepHoldingInMs": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.maxObjectArea = intValue;
                                }
                                break;
                            }
                            case "RotationThreshold": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.edgeMargin = floatValue;
                                }
                                break;
                            }
                            case "TargetRegion": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.holdRatioA = floatValue;
                                }
                                break;
                            }
                            case "ResetImageRange": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.holdRatioB = floatValue;
                                }
                                break;
                            }
                            case "ResetImageDistance": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.blurThreshold = floatValue;
                                }
                                break;
                            }
                            case "SmartCropThreshold": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.sensorStableThreshold = floatValue;
                                }
                                break;
                            }
                            case "AFCheckFrames": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.minStableFrames = intValue;
                                }
                                break;
                            }
                            case "CheckMarkDistance": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.movementEpsilon = floatValue;
                                }
                                break;
                            }
                            case "CheckMarkAwayDistance": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.smallMoveThreshold = floatValue;
                                }
                                break;
                            }
                            case "DiverseScoreDiffThresh": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.initialOffset = floatValue;
                                }
                                break;
                            }
                            case "CropSizeThresh": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.zoomEdgeRatio = floatValue;
                                }
                                break;
                            }
                            case "MovingObjectDeviationThreshold": {
                                Float floatValue = parseFloatOrNull(parser.nextText());
                                if (floatValue != null) {
                                    config.maxZoomRatio = floatValue;
                                }
                                break;
                            }
                            case "MovingObjectDetectionFrames": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.rotationMode = intValue;
                                }
                                break;
                            }
                            case "MovingObjectDetectionRunsLimit": {
                                Integer intValue = parseIntOrNull(parser.nextText());
                                if (intValue != null) {
                                    config.aspectMode = intValue;
                                }
                                break;
                            }
                            // FixedRatio uses parseBoolean, which accepts only true or false in
                            // any letter case. Anything else, including 1 or text with spaces
                            // around it, keeps the default.
                            case "FixedRatio": {
                                Boolean boolValue = parseBoolean(parser.nextText());
                                if (boolValue != null) {
                                    config.debugEnabled = boolValue;
                                }
                                break;
                            }
                            // Unknown tags, including the root element, are ignored; their text
                            // then arrives as ordinary events that the outer switch skips.
                            default:
                                break;
                        }

                        break;
                    default:
                        break;
                }
                // After a nextText call the parser sits on the END_TAG, so this step moves past it
                // to the next event.
                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed on every exit from the try, success or failure.
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    /**
     * A null value also makes parseInt throw and is caught, so null maps to null.
     */
    private static Integer parseIntOrNull(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Float.parseFloat(null) throws NullPointerException, caught here like a format error, so it
     * also returns null.
     */
    private static Float parseFloatOrNull(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The catch covers a null value, whose equalsIgnoreCase call throws.
     */
    private static Boolean parseBoolean(String value) {
        try {
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same contract as loadConfigFromAssets: a path that cannot be opened returns null, and
     * parseConfig closes the stream.
     */
    public static DetectionParams loadConfigFromFile(String configPath) {
        try {
            FileInputStream fs = new FileInputStream(configPath);
            return parseConfig(fs);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Copies every mapped field into mgc, so fields the XML did not set still push their
     * DetectionParams defaults. MovingObjectDetectionRunsLimit (aspectMode) is only parsed: mgc has
     * no setter for it. A null configParam leaves mgc untouched.
     */
    public static void applyConfig(MivezaMGC mgc, DetectionParams configParam) {
        if (configParam == null)
            return;
        mgc.setSmartCropThreshold(configParam.sensorStableThreshold);
        mgc.setKeepStableTime(configParam.trackingPointLimit);
        mgc.setStableThreshold(configParam.matchRatioThreshold);
        // From here through the shake threshold, the setter words are reordered from the tags
        // KeepStableTimeReset, StableThresholdReset, StableThresholdResetOpt and
        // StableThresholdShake.
        mgc.setResetKeepStableTime(configParam.autoTakingDelayFrames);
        mgc.setResetStableThreshold(configParam.zoomStepScale);
        mgc.setResetOptStableThreshold(configParam.rotateStepScale);
        mgc.setShakeStableThreshold(configParam.maxCropScale);
        mgc.setPitchThreshold(configParam.angleTolerance);
        mgc.setKeepHoldingInMs(configParam.maxObjectArea);
        mgc.setTargetRegion(configParam.holdRatioA);
        // ZoomRatio reaches this setter through moveTolerance.
        mgc.setZoomRatio(configParam.moveTolerance);
        mgc.setResetDistanceThreshold(configParam.faceSizeScale);
        // ResetImageRange (holdRatioB) and ResetImageDistance (blurThreshold) reach the engine
        // together through this one setter, in that argument order.
        mgc.setResetImageCheckingThresholds(configParam.holdRatioB, configParam.blurThreshold);
        mgc.setRotationThreshold(configParam.edgeMargin);
        mgc.setAFCheckFrames(configParam.minStableFrames);
        mgc.setCheckMarkDistance(configParam.movementEpsilon);
        mgc.setCheckMarkAwayDistance(configParam.smallMoveThreshold);
        // The four BV setters take, in order, the values of BvThresStart, BvThresReset,
        // KeepBvTimeStart and KeepBvTimeReset.
        mgc.setStartBVThreshold(configParam.retryLimit);
        mgc.setResetBVThreshold(configParam.minTrackingFrames);
        mgc.setStartBVTime(configParam.maxFaceArea);
        mgc.setResetBVTime(configParam.fpsLimit);
        mgc.setShutterTimer(configParam.maxTrackingArea);
        mgc.setRotationBufferSize(configParam.stableFrameCount);
        mgc.setDiverseScoreDiffThresh(configParam.initialOffset);
        mgc.setCropSizeThresh(configParam.zoomEdgeRatio);
        mgc.setMovingObjectDeviationThreshold(configParam.maxZoomRatio);
        // MovingObjectDetectionFrames travels through rotationMode to this setter.
        mgc.setMovingObjectDetectionFrames(configParam.rotationMode);
        // FixedRatio is the only boolean tag; its value is stored in debugEnabled.
        mgc.setFixedRatio(configParam.debugEnabled);
        mgc.setFaceLogicMarginTop(configParam.minSharpness);
        mgc.setFaceLogicMarginBottom(configParam.minExposure);
    }
}
