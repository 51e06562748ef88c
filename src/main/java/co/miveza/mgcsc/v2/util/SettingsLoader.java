/*
 * Reads flat XML settings, from app assets or a file path, into a TuningParams object and then
 * pushes that object's values into a MivezaMGC engine through its setters. Both loaders open a
 * stream and hand it to parseStream. parseStream walks the elements with a pull parser, matches
 * each element name, parses the element text as an int, float or boolean, and stores it in a
 * TuningParams field. Element names and field names differ; applySettings reverses the mapping by
 * calling the setter named after each element. Callers load first and pass the result to
 * applySettings, which does nothing on null.
 */
package co.miveza.mgcsc.v2.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import co.miveza.mgcsc.v2.apis.MivezaMGC;
import co.miveza.mgcsc.v2.params.TuningParams;

import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads tuning parameters from XML settings (file or assets).
 */
public class SettingsLoader {
    /** Load settings from an assets XML file. */
    public static TuningParams loadFromAssets(Context context, String fileName) {
        // If the asset cannot be opened, the exception is caught here and null is returned. Parse
        // errors are caught inside parseStream, so a stream that opens always yields a non-null
        // object.
        AssetManager assetManager = context.getAssets();
        TuningParams result = null;

        try {
            InputStream inputStream = assetManager.open(fileName);
            result = parseStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /** Parse an XML stream into TuningParams. Values that fail to parse are left unchanged. */
    private static TuningParams parseStream(InputStream inputStream) {
        // The object is created before the try block. A parse error partway through therefore
        // still returns the fields filled so far, and the rest keep whatever values TuningParams
        // starts with.
        TuningParams result = new TuningParams();

        try {
            XmlPullParser parser = Xml.newPullParser();
            // The caller hands the stream over, and it is closed here once parsing ends, whether or
            // not the whole document was read.
            parser.setInput(inputStream, "utf-8");

            // Only START_TAG events do any work. Text, end tags and the root element fall through
            // to next(). Nesting is not checked, so a recognised element name is read at any depth
            // and the root element may have any name.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // nextText reads an element's text and leaves the parser on that element's
                        // END_TAG, so the next() at the bottom of the loop moves past it. If a
                        // recognised element holds child elements, nextText throws and the outer
                        // catch ends the whole parse, losing every later element. If an element
                        // appears twice, the later value overwrites the earlier one.
                        switch (parser.getName()) {
                            case "Mode": {
                                // Integer.parseInt does not trim, so text such as " 5 " or "5.0"
                                // yields null and engineMode keeps its previous value.
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.engineMode = value;
                                }
                                break;
                            }
                            // The pattern for the whole switch: KeepStableTime is stored in
                            // gridSize, and applySettings passes gridSize to setKeepStableTime.
                            // When adding or renaming a setting, match by element name across both
                            // methods, not by field name.
                            case "KeepStableTime": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.gridSize = value;
                                }
                                break;
                            }
                            case "StableThreshold": {
                                // Float.parseFloat trims surrounding whitespace, unlike the int
                                // parser, so " 0.5 " is accepted here.
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.edgeWeight = value;
                                }
                                break;
                            }
                            case "KeepStableTimeReset": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.thirdsWeight = value;
                                }
                                break;
                            }
                            case "StableThresholdReset": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.faceWeight = value;
                                }
                                break;
                            }
                            case "StableThresholdResetOpt": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.personWeight = value;
                                }
                                break;
                            }
                            case "StableThresholdShake": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.petWeight = value;
                                }
                                break;
                            }
                            // The three pitch elements fill faceMinSize, personMinSize and
                            // petMinSize. applySettings passes all three together, in that order,
                            // to setPitchThreshold.
                            case "PitchThresholdDegree": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.faceMinSize = value;
                                }
                                break;
                            }
                            case "PitchThresholdTh1": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.personMinSize = value;
                                }
                                break;
                            }
                            case "PitchThresholdTh2": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.petMinSize = value;
                                }
                                break;
                            }
                            case "KeepHoldingInMs": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.maxIterations = value;
                                }
                                break;
                            }
                            // SmartCropThreshold is stored in boostScale, which is the first value
                            // applySettings sends to the engine.
                            case "SmartCropThreshold": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.boostScale = value;
                                }
                                break;
                            }
                            case "TargetRegion": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.saturationWeight = value;
                                }
                                break;
                            }
                            case "ZoomRatio": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.detailThreshold = value;
                                }
                                break;
                            }
                            case "ResetDistanceThreshold": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.maxScore = value;
                                }
                                break;
                            }
                            // ResetImageRange, ResetImageDistance, ResetImageDistanceReset and
                            // ResetImageStaleTime fill the four arguments of
                            // setResetImageCheckingThresholds, in that order.
                            case "ResetImageRange": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.brightnessWeight = value;
                                }
                                break;
                            }
                            case "ResetImageDistance": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.ruleOfThirdsWeight = value;
                                }
                                break;
                            }
                            case "ResetImageDistanceReset": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.borderPenalty = value;
                                }
                                break;
                            }
                            case "ResetImageStaleTime": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.minArea = value;
                                }
                                break;
                            }
                            // The four Bv elements cross over their fields: KeepBvTimeStart goes
                            // to maxArea and is passed to setStartBVTime, while BvThresStart goes
                            // to cellCount and is passed to setStartBVThreshold.
                            case "KeepBvTimeStart": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.maxArea = value;
                                }
                                break;
                            }
                            case "KeepBvTimeReset": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.sampleSize = value;
                                }
                                break;
                            }
                            case "BvThresStart": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.cellCount = value;
                                }
                                break;
                            }
                            case "BvThresReset": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.blockSize = value;
                                }
                                break;
                            }
                            case "ShutterTimer": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.maxPixels = value;
                                }
                                break;
                            }
                            case "RotationBufferSize": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.windowCount = value;
                                }
                                break;
                            }
                            case "DiverseScoreDiffThresh": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.offsetX = value;
                                }
                                break;
                            }
                            case "CropSizeThresh": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.offsetY = value;
                                }
                                break;
                            }
                            // parseBoolean accepts only "true" or "false" in any case. Text such
                            // as "1" or "yes" yields null, and debugEnabled keeps its previous
                            // value.
                            case "FixedRatio": {
                                Boolean value = parseBoolean(parser.nextText());
                                if (value != null) {
                                    result.debugEnabled = value;
                                }
                                break;
                            }
                            // SkipFrames is stored in startIndex, which applySettings passes to
                            // setTrackingSkipFrames.
                            case "SkipFrames": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.startIndex = value;
                                }
                                break;
                            }
                            case "MovingObjectDeviationThreshold": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.zoomLimit = value;
                                }
                                break;
                            }
                            case "MovingObjectDetectionFrames": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.baseIndex = value;
                                }
                                break;
                            }
                            case "MovingObjectDetectionRunsLimit": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.rotationStep = value;
                                }
                                break;
                            }
                            // RepeatabilityEnabled is stored in useGpu, which applySettings passes
                            // to setRepeatabilityEnabled.
                            case "RepeatabilityEnabled": {
                                Boolean value = parseBoolean(parser.nextText());
                                if (value != null) {
                                    result.useGpu = value;
                                }
                                break;
                            }
                            // SimilarityThresholdFeatures is stored in timeoutMs and reaches the
                            // engine through setSimilarityFeatureSize.
                            case "SimilarityThresholdFeatures": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.timeoutMs = value;
                                }
                                break;
                            }
                            case "SimilarityThresholdMatchesPreserved": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.overlapWeight = value;
                                }
                                break;
                            }
                            case "SimilarityThreshold": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.iterationLimit = value;
                                }
                                break;
                            }
                            case "SimilaritySceneCapacity": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.sigmaLevels = value;
                                }
                                break;
                            }
                            case "RepeatabilityWindowArea": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.pruneRatio = value;
                                }
                                break;
                            }
                            case "FaceLogicMarginTop": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.scoreFloor = value;
                                }
                                break;
                            }
                            case "FaceLogicMarginBottom": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.diversityWeight = value;
                                }
                                break;
                            }
                            case "CheckMarkDistance": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.stepSize = value;
                                }
                                break;
                            }
                            case "CheckMarkAwayDistance": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.skinWeight = value;
                                }
                                break;
                            }
                            case "AFCheckFrames": {
                                Integer value = parseInt(parser.nextText());
                                if (value != null) {
                                    result.scaleSteps = value;
                                }
                                break;
                            }
                            // RotationThreshold is stored in minOverlap, which applySettings
                            // passes to setRotationThreshold.
                            case "RotationThreshold": {
                                Float value = parseFloat(parser.nextText());
                                if (value != null) {
                                    result.minOverlap = value;
                                }
                                break;
                            }
                        }
                        // This break leaves the outer switch. An unrecognised element name matches
                        // no inner case and stores nothing, and its text is then skipped by
                        // next().
                        break;
                }

                // An exception thrown here or inside nextText on malformed XML leaves the loop
                // through the catch below, so parsing stops at the first error.
                eventType = parser.next();
            }

        } catch (Exception e) {
            // The error is only printed. The method still returns the partly filled result, so
            // callers cannot tell a complete parse from a partial one.
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /** Load settings from a local file path. */
    public static TuningParams loadFromFile(String fileName) {
        InputStream inputStream = null;
        TuningParams result = null;

        try {
            // The FileInputStream constructor throws FileNotFoundException for a missing or
            // unreadable path. That exception is caught below and the method returns null, so null
            // is returned only when the stream cannot be opened.
            inputStream = new FileInputStream(fileName);
            result = parseStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /** Apply TuningParams to a MivezaMGC instance. */
    public static void applySettings(MivezaMGC core, TuningParams settings) {
        // A null from a failed load leaves the engine's configuration untouched.
        if (settings == null) {
            return;
        }

        // Every field is passed to the engine, whether or not its element was present. A setting
        // left out of the XML is therefore sent with the TuningParams default and does not keep
        // the engine's current value.
        core.setSmartCropThreshold(settings.boostScale);
        core.setKeepStableTime(settings.gridSize);

        core.setStableThreshold(settings.edgeWeight);

        // These four come from KeepStableTimeReset, StableThresholdReset, StableThresholdResetOpt
        // and StableThresholdShake, in that order.
        core.setResetKeepStableTime(settings.thirdsWeight);
        core.setResetStableThreshold(settings.faceWeight);
        core.setResetOptStableThreshold(settings.personWeight);
        core.setShakeStableThreshold(settings.petWeight);

        core.setPitchThreshold(settings.faceMinSize, settings.personMinSize, settings.petMinSize);

        core.setKeepHoldingInMs(settings.maxIterations);

        core.setTargetRegion(settings.saturationWeight);

        core.setZoomRatio(settings.detailThreshold);

        core.setResetDistanceThreshold(settings.maxScore);
        // The arguments are brightnessWeight, ruleOfThirdsWeight, borderPenalty and minArea, in
        // that order. They must stay in the order of the ResetImage elements they were parsed
        // from.
        core.setResetImageCheckingThresholds(settings.brightnessWeight, settings.ruleOfThirdsWeight, settings.borderPenalty, settings.minArea);

        core.setRotationThreshold(settings.minOverlap);
        core.setAFCheckFrames(settings.scaleSteps);
        core.setCheckMarkDistance(settings.stepSize);
        core.setCheckMarkAwayDistance(settings.skinWeight);
        core.setStartBVThreshold(settings.cellCount);
        core.setResetBVThreshold(settings.blockSize);
        core.setStartBVTime(settings.maxArea);
        core.setResetBVTime(settings.sampleSize);
        core.setShutterTimer(settings.maxPixels);
        core.setRotationBufferSize(settings.windowCount);

        // offsetX and offsetY hold DiverseScoreDiffThresh and CropSizeThresh.
        core.setDiverseScoreDiffThresh(settings.offsetX);
        core.setCropSizeThresh(settings.offsetY);

        core.setTrackingSkipFrames(settings.startIndex);
        core.setMovingObjectDeviationThreshold(settings.zoomLimit);
        core.setMovingObjectDetectionFrames(settings.baseIndex);
        core.setFixedRatio(settings.debugEnabled);

        // Similar scenes
        core.setSimilarityFeatureSize(settings.timeoutMs);
        // overlapWeight is a float parsed from SimilarityThresholdMatchesPreserved. iterationLimit
        // is an int parsed from SimilarityThreshold.
        core.setSimilarityMatches(settings.overlapWeight);
        core.setSimilarityThreshold(settings.iterationLimit);

        // sigmaLevels holds SimilaritySceneCapacity and pruneRatio holds RepeatabilityWindowArea.
        core.setRepeatabilityEnabled(settings.useGpu);
        core.setSimilarSceneCapacity(settings.sigmaLevels);
        core.setRepeatabilityWindow(settings.pruneRatio);

        // scoreFloor and diversityWeight hold FaceLogicMarginTop and FaceLogicMarginBottom.
        core.setFaceLogicMarginTop(settings.scoreFloor);
        core.setFaceLogicMarginBottom(settings.diversityWeight);
    }

    /** Safe boolean parsing with null fallback. */
    private static Boolean parseBoolean(String input) {
        Boolean result = null;

        try {
            // A null input throws here and is caught, returning null. An empty element gives "",
            // which matches neither word and also returns null.
            if (input.equalsIgnoreCase("true")) {
                result = true;
            } else if (input.equalsIgnoreCase("false")) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /** Safe float parsing with null fallback. */
    private static Float parseFloat(String input) {
        Float result = null;

        try {
            // Float.parseFloat also accepts forms such as "NaN", "Infinity" and "0.5f", so those
            // reach the field as values. Empty or non-numeric text throws and yields null.
            float value = Float.parseFloat(input);
            result = value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /** Safe int parsing with null fallback. */
    private static Integer parseInt(String input) {
        Integer result = null;

        try {
            // This rejects decimals, surrounding whitespace and values outside the int range.
            // "2.0" or "3000000000" yields null, while a leading "+" as in "+5" is accepted.
            int value = Integer.parseInt(input);
            result = value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
