/*
 * Turns detector output into one SuggestionItem that says which way to move the camera, with a
 * from point, a to point and the text of the rule that fired. The detector output is object boxes,
 * faces with landmarks, detected lines, vanishing points and a device angle, all in a 300 by 300
 * space. computeSuggestion drives the flow: it keeps only the dominant object category, tries the
 * face and person rules, and records the rotation angle. Failing those, it tries saliency,
 * vanishing-point, dominant-line and object rules in that order and returns the first that
 * applies. Most results pass through smoothWithHistory, whose queues and idle counter are static
 * and so carry over between calls and between all callers. applySmartCrop is a separate step that
 * moves a crop window and the item's target, and several methods change their inputs in place
 * (boxes, face rects, labels, vanishing points and the line list).
 */
package co.miveza.mgcsc.motion;

import android.graphics.PointF;
import android.graphics.RectF;

import co.miveza.mgcsc.DetectionConfig;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.entities.Direction;
import co.miveza.mgcsc.entities.FaceDetected;
import co.miveza.mgcsc.entities.ObjectResult;
import co.miveza.mgcsc.entities.SuggestionItem;
import co.miveza.mgcsc.utils.DebugLogger;
import co.miveza.mgcsc.utils.LineDetectResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class SuggestionRules {

    /**
     * Shared with the rest of the detection code through DetectionConfig; every debug and info
     * trace below goes to it.
     */
    private static final DebugLogger logger = DetectionConfig.logger;

    /**
     * Recent from and to points of steady suggestions, oldest first; smoothWithHistory appends,
     * averages and trims them, and being static they persist across calls.
     */
    private static Queue<PointF> fromHistory = new LinkedList<>();
    private static Queue<PointF> toHistory = new LinkedList<>();
    private static Queue<Direction> directionHistory = new LinkedList<>();
    /**
     * Counts consecutive smoothed calls whose item had no from or to point; at three the history
     * queues are cleared and the count restarts.
     */
    private static int idleFrames = 0;
    private static int pendingCount = 0;
    /**
     * Side of the square working space that all boxes and points are expressed in; many literals
     * below, such as 150 for the center and 100 and 200 for the thirds lines, assume it stays 300.
     */
    private static int imageSize = 300;

    /**
     * Width times height in the 300 space; used both for size thresholds and as the weight in the
     * centroid sums.
     */
    private static double area(RectF box) {
        return box.height() * box.width();
    }

    /**
     * Horizontal nose position minus the midpoint of the two face-side points, both as fractions
     * of the face width, so the left edge cancels out. Example: left 100, width 100, nose x 160
     * and side points 120 and 180 give 0.6 minus 0.5 = 0.1; a positive value means the nose sits
     * right of that midpoint.
     */
    private static float noseOffset(FaceDetected faceDetected) {
        return (faceDetected.nose.x - faceDetected.rect.left) / faceDetected.rect.width() - ((faceDetected.leftFace.x + faceDetected.rightFace.x) / 2 - faceDetected.rect.left) / faceDetected.rect.width();
    }

    /**
     * Component-wise mean of the queued points. Callers here only pass non-empty queues; an empty
     * one would divide by zero and give NaN coordinates.
     */
    private static PointF averagePoint(Queue<PointF> points) {
        float x = 0;
        float y = 0;
        for (PointF point : points) {
            x += point.x;
            y += point.y;
        }
        PointF center = new PointF(x / points.size(), y / points.size());
        return center;
    }

    /**
     * Maps the vector between two points onto one of the first eight Direction constants in
     * declaration order, each covering a 45-degree sector; moves shorter than 10 units are
     * reported as stay.
     */
    private static Direction directionBetween(PointF from, PointF to) {
        if (distance(from, to) < 10) {
            return Direction.stay;
        }
        // The y difference is negated because screen y grows downward, so theta runs
        // counter-clockwise from the positive x axis with straight up at pi/2.
        double theta = Math.atan2(-to.y + from.y, to.x - from.x);
        Direction[] directions = Direction.values();
        // atan2 returns values in (-pi, pi]; adding a full turn to negatives gives [0, 2pi), so
        // the sector index below is never negative.
        if (theta < 0) {
            theta += 2 * Math.PI;
        }
        logger.debug("Suggested Moving Direction: from two points theta = " + theta / Math.PI * 180, new Object[0]);
        // Rounding theta/(pi/4) picks the nearest sector, and the modulo folds index 8, reached
        // just below 2pi, back onto 0. Example: from (150,150) to (150,100) gives theta pi/2 and
        // index 2.
        return directions[(int) Math.round((theta) / (Math.PI / 4)) % 8];
    }

    /**
     * Suggests a rotation only when the angle's magnitude exceeds upperAngleLower times 20
     * truncated to an int: 0.3 gives a limit of 6, so an angle of 6 returns null while 6.5 gives
     * an item. A positive angle maps to rotateCW. The item has no from or to point, so with
     * history on it comes back unchanged but counts as an idle frame for smoothWithHistory.
     */
    public static SuggestionItem rotationSuggestion(float angle, double upperAngleLower, boolean enableHistory) {
        if (Math.abs(angle) > (int) (upperAngleLower * 20)) {
            SuggestionItem suggestionItem = new SuggestionItem();
            suggestionItem.angle = angle;
            suggestionItem.direction = suggestionItem.angle > 0 ? Direction.rotateCW : Direction.rotateCCW;
            suggestionItem.suggestionRuleStr = "Rotation - rotate to make the device oriented in vertical direction";
            return smoothWithHistory(suggestionItem, enableHistory);
        } else {
            return null;
        }
    }

    /**
     * Snaps the center to the nearest of four points at 110 and 190 on each axis or the image
     * center, keeping the earlier point on a tie since the test is strict. The start value 10000
     * exceeds any distance in the 300 space. Example: center (180,120) is about 14 from (190,110),
     * so from is (190,110), to is the center, and the direction follows that vector.
     */
    private static SuggestionItem suggestFivePoints(PointF center) {
        PointF[] points = {new PointF(110, 110), new PointF(190, 110), new PointF(110, 190), new PointF(190, 190), new PointF(150, 150)};
        double minDistance = 10000;
        PointF minPoint = points[0];
        for (PointF p : points) {
            double dis = distance(center, p);
            if (dis < minDistance) {
                minDistance = dis;
                minPoint = p;
            }
        }
        SuggestionItem suggestionItem = new SuggestionItem();
        suggestionItem.direction = minDistance < 10 ? Direction.stay : directionBetween(minPoint, center);
        suggestionItem.from = minPoint;
        suggestionItem.to = center;
        return suggestionItem;
    }

    /**
     * Same nearest-point search, but among x = 100, 150 and 200 on the caller's targetY row, so
     * the chosen from point also fixes the vertical goal. Example: center (130,170) with targetY
     * 150 is about 28 from (150,150) and 36 from (100,150), so from is (150,150).
     */
    private static SuggestionItem suggestThreePointsAtRow(PointF center, float targetY) {
        PointF[] points = {new PointF(100, targetY), new PointF(150, targetY), new PointF(200, targetY)};

        double minDistance = 10000;
        PointF minPoint = points[0];

        for (PointF p : points) {
            double dis = distance(center, p);
            if (dis < minDistance) {
                minDistance = dis;
                minPoint = p;
            }
        }

        SuggestionItem suggestionItem = new SuggestionItem();
        suggestionItem.direction = minDistance < 1 ? Direction.stay : directionBetween(minPoint, center);
        suggestionItem.from = minPoint;
        suggestionItem.to = center;

        return suggestionItem;
    }



    /**
     * Applies single-object framing rules by filling in the given item and returning it; whenever
     * a rule sets only some fields, or none, the item keeps what it came in with. Only the
     * small-area branch returns a new item, from suggestFivePoints. Ground-like and sky labels get
     * vertical rules, and other labels are split by shape into tall, wide and square-like boxes.
     */
    public static SuggestionItem objectRuleSuggestion(ObjectResult objectResult, SuggestionItem suggestionItem, boolean onlyShowObjectBox, double aspectRatioOfWindow) {
        SuggestionItem item = suggestionItem;
        PointF windowCenter = new PointF(imageSize / 2f, imageSize / 2f);
        RectF box = objectResult.box;
        String label = objectResult.label;
        Set<String> scenicClasses = new HashSet<String>(Arrays.asList("sky", "landscape", "ground", "wall", "dining table", "table-tennis table"));
        Boolean isPerson = false;
        if (label.equals("person")) {
            isPerson = true;
        }
        logger.debug("Suggested Moving Direction: single object box " + box, new Object[0]);

        //label: ground
        if (label.equals("landscape") || label.equals("ground")) {
            // move to bottom if it is at the top
            if (box.top < 100) {
                // Ground reaching into the upper third: the to point is the box top but never
                // above y 70, so a top of 40 gives to (150,70); with a top at 100 or lower the
                // item is returned as passed in.
                item.direction = Direction.up;
                item.from = new PointF(150, 150);
                item.to = new PointF(150, Math.max(box.top, 70));
                item.suggestionRuleStr = "Landscape Rule - move the ground-like objects to the lower part of the image.";
            }
        }
        //label: sky
        else if (label.equals("sky")) {
            // move sky to the top
            if (box.bottom > 140 && box.top < 20) {
                // Only fires when the sky starts near the top edge (top under 20) and reaches
                // below y 140; the to point is the sky's bottom edge, capped at 200.
                item.direction = Direction.down;
                item.from = new PointF(150, 100);
                item.to = new PointF(150, Math.min(box.bottom, 200));
                item.suggestionRuleStr = "Landscape Rule - move sky to the upper part of the image.";
            }
        }
        //label: others
        else {
            // Height over width in the 300 space; the second ratio multiplies it by
            // aspectRatioOfWindow, and each shape test below must pass on both.
            double aspectRatio = aspectRatio(box);
            double distanceFromCenter;
            double originalAspectRatio = aspectRatio(box) * aspectRatioOfWindow;
            float x = box.centerX();
            float y = box.centerY();
            PointF objectCenter = new PointF(x, y);
            distanceFromCenter = distance(objectCenter, windowCenter);
            logger.info("Suggested Moving Direction: single object center " + objectCenter, new Object[0]);
            logger.info("Suggested Moving Direction: aspectRatio = " + aspectRatio, new Object[0]);

            // person/object in long shape
            if (aspectRatio > 1.4 && originalAspectRatio > 1.7 && box.height() > 150) {
                // Tall box: x under 80 gives left and over 220 right, x between 120 and 140 gives
                // right and between 160 and 180 left; any other x keeps the direction the item
                // came in with.
                if (x < 80) {
                    item.direction = Direction.left;
                    item.from = new PointF(100, 150);
                    item.to = new PointF(x, 150);
                } else if (x > 220) {
                    item.direction = Direction.right;
                    item.from = new PointF(200, 150);
                    item.to = new PointF(x, 150);
                } else if (x > 120 && x < 140) {
                    item.direction = Direction.right;
                    item.from = new PointF(100, 150);
                    item.to = new PointF(x, 150);
                } else if (x > 160 && x < 180) {
                    item.direction = Direction.left;
                    item.from = new PointF(200, 150);
                    item.to = new PointF(x, 150);
                }

                // Independently of the direction, from is set to the nearer thirds line whenever x
                // is outside the 140 to 160 center band, e.g. x 100 gives from (100,150) and to
                // (100,150); inside the band from and to stay as they were.
                if (x < 140) {
                    item.from = new PointF(100, 150);
                    item.to = new PointF(x, 150);
                } else if (x > 160) {
                    item.from = new PointF(200, 150);
                    item.to = new PointF(x, 150);
                }
                item.suggestionRuleStr = "Rule of Thirds - move the long-shape object to nearest thirds line or let it stay at center.";
            }
            // object that is too wide in landscape orientation
            else if (aspectRatio < 5.0 / 7 && originalAspectRatio < 10.0 / 17 && box.width() > 150) {
                // Wide boxes that are persons get noSuggestion and return at once, skipping the
                // amputation check at the end.
                if (isPerson) {
                    item.direction = Direction.noSuggestion;
                    return item;
                }
                // Mirror of the tall-box rule on the y axis with thirds lines at y = 100 and 200:
                // y under 80 gives up, over 220 down, 120 to 140 down and 160 to 180 up.
                if (y < 80) {
                    item.direction = Direction.up;
                    item.from = new PointF(150, 100);
                    item.to = new PointF(150, y);
                } else if (y > 220) {
                    item.direction = Direction.down;
                    item.from = new PointF(150, 200);
                    item.to = new PointF(150, y);
                } else if (y > 120 && y < 140) {
                    item.direction = Direction.down;
                    item.from = new PointF(150, 100);
                    item.to = new PointF(150, y);
                } else if (y > 160 && y < 180) {
                    item.direction = Direction.up;
                    item.from = new PointF(150, 200);
                    item.to = new PointF(150, y);
                }

                // As for tall boxes, from and to follow the nearer horizontal thirds line whenever
                // y is outside the 140 to 160 band.
                if (y < 140) {
                    item.from = new PointF(150, 100);
                    item.to = new PointF(150, y);
                } else if (y > 160) {
                    item.from = new PointF(150, 200);
                    item.to = new PointF(150, y);
                }

                item.suggestionRuleStr = "Rule of Thirds - move the long-shape object to nearest thirds line or let it stay at center.";
            } else {
                // Neither tall nor wide: boxes over 15 percent of the 90000 window area (13500,
                // e.g. 120 by 120 gives 14400) are pulled toward the center, smaller ones toward a
                // thirds point or the center.
                double windowArea = imageSize * imageSize;
                // large area
                if (area(box) > 0.15 * windowArea) {
                    logger.debug("Suggested Moving Direction: single object large area  " + area(box), new Object[0]);
                    // Within 25 of the center, from and to coincide at (150,150) and the incoming
                    // direction is kept, which computeSuggestion has set to stay.
                    if (distanceFromCenter > 25) {
                        item.direction = directionBetween(windowCenter, objectCenter);
                        item.from = windowCenter;
                        item.to = objectCenter;
                    } else {
                        item.from = new PointF(150, 150);
                        item.to = new PointF(150, 150);
                    }
                    item.suggestionRuleStr = "Object Emphasis - move the large, square-like object to the center of the image.";
                }
                // small area
                else {
                    logger.debug("Suggested Moving Direction: single object small area  " + area(box), new Object[0]);
                    // Replaces the passed item entirely, so fields the caller set on it, such as
                    // the angle, are not carried over.
                    item = suggestFivePoints(objectCenter);
                    item.suggestionRuleStr = "Rule of Thirds - move the small, square-like object to the nearest thirds point or center of the image.";
                }
            }

            // do not amputate people
            if (objectResult.label.equals("person") && (item.direction == Direction.down) && item.from.equals(150, 150) && box.width() < 200) {
                // For a person narrower than 200 moved down from the center, from.y becomes the
                // target y but at most 185, shrinking the move: a target at y 210 gives from
                // (150,185), a gap of 25 instead of 60.
                item.from = new PointF(item.from.x, Math.min(185, item.to.y));
            }

        }
        return item;
    }

    /**
     * Widens a crop window to hold every face, then recenters the item's target on that window.
     * When the target then sits below the center line, it lifts the target and shifts the window
     * by the same amount. Faces and the target are in the 300 space; the crop window is in input
     * pixels. The item, the crop window and the first face's rect are all changed in place.
     */
    public static SuggestionItem applySmartCrop(SuggestionItem item, CropWindow initialCropWindow, int inputWidth, int inputHeight, List<ObjectResult> objectResults, List<FaceDetected> faceDetecteds, boolean enableHistory) {

        if (faceDetecteds != null && !faceDetecteds.isEmpty()) {
            // facesBox is the first face's own rect, not a copy, so the padded union is written
            // into that face. The padding is 15 on the sides and bottom and 20 above, clamped to
            // 0..300.
            RectF facesBox = faceDetecteds.get(0).rect;
            for (FaceDetected f : faceDetecteds) {
                facesBox.left = Math.min(facesBox.left, Math.max(0, f.rect.left - 15));
                facesBox.top = Math.min(facesBox.top, Math.max(0, f.rect.top - 20));
                facesBox.right = Math.max(facesBox.right, Math.min(300, f.rect.right + 15));
                facesBox.bottom = Math.max(facesBox.bottom, Math.min(300, f.rect.bottom + 15));
            }

            // Scale factors from input pixels to the 300 space; dividing by them maps back, e.g.
            // width 1200 gives 0.25, so a face left edge of 40 becomes pixel 160.
            float ratioWidth = 300f / inputWidth;
            float ratioHeight = 300f / inputHeight;

            initialCropWindow.left = Math.min(initialCropWindow.left, (int) (facesBox.left / ratioWidth));
            initialCropWindow.right = Math.max(initialCropWindow.right, (int) (facesBox.right / ratioWidth));
            initialCropWindow.top = Math.min(initialCropWindow.top, (int) (facesBox.top / ratioHeight));
            initialCropWindow.bottom = Math.max(initialCropWindow.bottom, (int) (facesBox.bottom / ratioHeight));

            // Refits the enlarged window to the input's width-to-height ratio before its center is
            // taken as the new target.
            CropSelector.adjustToAspect(initialCropWindow, inputWidth * 1f / inputHeight, inputWidth, inputHeight);

            // The window center, converted back into the 300 space, becomes the target.
            item.to = new PointF((initialCropWindow.right + initialCropWindow.left) / 2 * ratioWidth, (initialCropWindow.bottom + initialCropWindow.top) / 2 * ratioHeight);

        }

        // Targets at or above the horizontal center line need no vertical correction.
        if (item.to == null || item.to.y <= 150) {
            return item;
        }

        PointF originalTo = item.to;
        // isLarge stays true unless some face exceeds 9000 (30*30*10) in area; isSmallPortrait is
        // set by any person object.
        boolean isScene = false, isSmallPortrait = false, isLarge = true;
        for (ObjectResult oba : objectResults) {
            if (oba.label.equals("sky")) {
                isScene = true;
            } else if (oba.label.equals("person")) {
                isSmallPortrait = true;
            }
        }
        // Sky in the scene moves the target straight up to the center line.
        if (isScene) {
            item.to = new PointF(originalTo.x, 150);
            logger.debug("sky: adjust smart crop", new Object[0]);
        }
        // A null face list is walked as an empty one.
        for (FaceDetected f : faceDetecteds != null ? faceDetecteds : new ArrayList<FaceDetected>()) {
            if (area(f.rect) > 30 * 30 * 10) {
                isLarge = false;
                break;
            }
        }
        // With any person or face present and no face over 9000 in area, the target is likewise
        // set to y 150.
        if (isSmallPortrait || faceDetecteds != null && !faceDetecteds.isEmpty()) {
            if (isLarge) {
                item.to = new PointF(originalTo.x, 150);
                logger.debug("person small face: adjust smart crop", new Object[0]);
            }
        }
        // otherwise pull the target partway toward the center line
        if (item.to.equals(originalTo)) {
            // When neither rule moved it, the target moves 40 percent of the way back from its
            // offset, so y 200 becomes 170. A moved target never equals the original, since
            // originalTo.y is above 150.
            item.to = new PointF(originalTo.x, 150 + (originalTo.y - 150) * 0.4f);
        }

        // The shift in the 300 space is converted to input pixels, truncated, and added to both
        // edges so the window keeps its height. Example: inputHeight 1200 gives a scale of 0.25,
        // so a shift of -30 moves the window up 120 pixels.
        float scaleHeight = 300f / inputHeight;
        float yDiff = (int) ((item.to.y - originalTo.y) / scaleHeight);
        initialCropWindow.top = initialCropWindow.top + (int) yDiff;
        initialCropWindow.bottom = initialCropWindow.bottom + (int) yDiff;

        return item;
    }

    /**
     * Stabilizes suggestions across frames: a result is emitted only after five consecutive items
     * whose from and to stay within 30 of the running averages, and it is then given as those
     * averages. Until then, and after any jump, the reply is a fresh item with direction
     * noSuggestion and no points.
     */
    private static SuggestionItem smoothWithHistory(SuggestionItem suggestionItem, boolean enableHistory) {

        if (!enableHistory) {
            return suggestionItem;
        }

        final int maxSize = 5;
        final double threshold = 30;
        final int pendingFrames = 3;
        PointF originalFrom = suggestionItem.from;
        PointF originalTo = suggestionItem.to;

        // Items without points, such as rotation items, leave the history alone unless this
        // happens three calls in a row, which clears it.
        if (originalFrom == null || originalTo == null) {
            idleFrames++;
            if (idleFrames == pendingFrames) {
                fromHistory.clear();
                toHistory.clear();
                idleFrames = 0;
            }
            return suggestionItem;
        }
        idleFrames = 0;

        // The reply is a new item, so only from, to, direction, angle and rule text are carried
        // over, and only when a result is emitted; isObjectDetRule and any other field keep the
        // SuggestionItem default.
        SuggestionItem newItem = new SuggestionItem();
        newItem.direction = Direction.noSuggestion;
        // The first sample only seeds the history.
        if (fromHistory.size() == 0) {
            fromHistory.add(originalFrom);
            toHistory.add(originalTo);
            return newItem;
        }


        // Averages of the history before this sample is added; they serve both for the jump test
        // and as the ends of the emitted direction.
        PointF lastFrom = averagePoint(fromHistory);
        PointF lastTo = averagePoint(toHistory);
        double fromDistance = distance(lastFrom, originalFrom);
        double toDistance = distance(lastTo, originalTo);


        // A jump of more than 30 in either point restarts the history with this sample alone.
        if (fromDistance > threshold || toDistance > threshold) {
            fromHistory.clear();
            toHistory.clear();
            fromHistory.add(originalFrom);
            toHistory.add(originalTo);
            return newItem;
        }

        fromHistory.add(originalFrom);
        toHistory.add(originalTo);

        // average over last 5 frame
        if (fromHistory.size() >= maxSize) {
            // Once the queues reach five, from and to are the averages including this sample,
            // while the direction uses the averages from before it was added. Polling the oldest
            // entry leaves four, so each later steady frame emits again. Trace: frames one to four
            // return noSuggestion, and frame five emits.
            newItem.from = averagePoint(fromHistory);
            newItem.to = averagePoint(toHistory);
            newItem.direction = directionBetween(lastFrom, lastTo);
            newItem.angle = suggestionItem.angle;
            newItem.suggestionRuleStr = suggestionItem.suggestionRuleStr;

            fromHistory.poll();
            toHistory.poll();
        }

        return newItem;
    }


    /**
     * Chooses the single most important object category and returns every object of it, or an
     * empty list. The ranks are person 1, animal 2, food 3 and building 4. Only objects larger
     * than 4 percent of the window (3600) can set the rank, but the second pass returns all
     * objects with that label regardless of size.
     */
    public static List<ObjectResult> filterDominantCategory(List<ObjectResult> objectResults) {
        ArrayList<ObjectResult> emptyResults = new ArrayList<>();
        if (objectResults == null || objectResults.size() == 0) {
            return emptyResults;
        }
        HashMap<String, Integer> categories = new HashMap<>();
        categories.put("person", 1);
        categories.put("animal", 2);
        categories.put("food", 3);
        categories.put("building", 4);

        // merge animals into one category
        HashSet<String> animals = new HashSet<String>(Arrays.asList("bird", "cat", "cow", "dog", "horse", "sheep"));

        // Starts above every rank, so a value over 4 after the loop means no object qualified.
        int rankLowest = 7;
        float windowArea = imageSize * imageSize;
        for (ObjectResult oba : objectResults) {
            // The relabeling changes the ObjectResult itself, so later readers of objectResults
            // also see "animal".
            if (animals.contains(oba.label)) {
                oba.label = "animal";
            }
            // take at most top 4 categories and only large area (larger than 4% of the window) objects are considered
            String label = oba.label;

            if (!categories.containsKey(label) || area(oba.box) <= windowArea * 0.04) {
                continue;
            }
            rankLowest = Math.min(rankLowest, categories.get(label));
        }

        List<ObjectResult> selectedObjects = new ArrayList<>();
        // either no objects are detected, or the objects are not of main category, do not give suggestion
        if (rankLowest > 4) {
            return selectedObjects;
        }

        // Example: a 100 by 100 dog and a 50 by 50 person (2500, under 3600) give rank 2, and
        // every animal, large or small, is returned.
        for (ObjectResult oba : objectResults) {
            String label = oba.label;
            if (categories.containsKey(label) && categories.get(label) == rankLowest) {
                selectedObjects.add(oba);
            }
        }
        return selectedObjects;
    }


    /**
     * Produces the frame's suggestion by trying rule families in a fixed order and returning the
     * first that applies. Face and person rules come first and are returned unsmoothed; the later
     * rules are passed through smoothWithHistory. The saliency and vanishing-point rules run only
     * when no dominant category was found; the line rule needs that and exactly one strong line.
     * lineDetectResult's vanishing points and line list are modified in place.
     */
    public static SuggestionItem computeSuggestion(List<ObjectResult> objectResults, LineDetectResult lineDetectResult, List<FaceDetected> faceDetecteds, boolean strictFace, float angle, double upperAngleLower, float aspectRatioOfWindow, boolean enableHistory, float facePlacementTop, float facePlacementBottom) {
        //first check if any persons in objects
        List<ObjectResult> selectedObjects = filterDominantCategory(objectResults);
        // Rules on faces and on the filtered objects; any direction other than noSuggestion marks
        // the item as an object-detection result.
        SuggestionItem suggestionItem = facesAndPersonsSuggestion(faceDetecteds, selectedObjects, aspectRatioOfWindow, strictFace, facePlacementTop, facePlacementBottom);

        if (suggestionItem.direction == Direction.noSuggestion) {
            suggestionItem.isObjectDetRule = false;
        } else {
            suggestionItem.isObjectDetRule = true;
        }

        // Rotation is computed with history off so it leaves the smoothing queues alone; only its
        // angle is kept, 0 when within the limit. Helpers below build new items, so this angle
        // survives only on paths that keep suggestionItem.
        SuggestionItem rotation = rotationSuggestion(angle, upperAngleLower, false);
        suggestionItem.angle = rotation != null ? rotation.angle : 0;

        if (suggestionItem.isObjectDetRule) {
            return suggestionItem;
        }

        SuggestionItem suggestionItemTmp;

        logger.debug("Saliency Center line: " + lineDetectResult.saliencyCenter, new Object[0]);

        // Saliency first: the object centroid from saliencyCenter in 0..1 units; a null result,
        // which also covers a null or empty object list, falls back to the line detector's own
        // center.
        if (selectedObjects == null || selectedObjects.isEmpty()) {
            PointF saliencyCenter = saliencyCenter(objectResults);
            logger.debug("Saliency Center object: " + saliencyCenter, new Object[0]);
            if (saliencyCenter == null) {
                saliencyCenter = lineDetectResult.saliencyCenter;
            }
            // Only a center in the middle 60 percent on both axes is used; the (-1,-1) that
            // saliencyCenter returns for widely spread objects fails this and falls through to the
            // vanishing points.
            if (objectResults != null && saliencyCenter.x >= 0.2 && saliencyCenter.x < 0.8 && saliencyCenter.y >= 0.2 && saliencyCenter.y < 0.8) {
                PointF windowCenter = new PointF(imageSize / 2, imageSize / 2);
                suggestionItemTmp = suggestFromCenterOrCorners(new PointF(saliencyCenter.x * imageSize, saliencyCenter.y * imageSize));

                // keep the vertical gap between from and to at most 30
                if (suggestionItemTmp.to.y - suggestionItemTmp.from.y > 30) {
                    // Example: a saliency point at (150,200) is exactly 50 from the center, so
                    // from is (150,150); the 50-unit gap exceeds 30, and from becomes (150,170)
                    // without the direction being recomputed.
                    suggestionItemTmp.from = new PointF(suggestionItemTmp.from.x, suggestionItemTmp.to.y - 30);
                }
                suggestionItemTmp.suggestionRuleStr = "Saliency Emphasis - move the center of saliency region to the nearest thirds point or center of the image.";
                return smoothWithHistory(suggestionItemTmp, enableHistory);
            }
        }

        PointF[] vps = lineDetectResult.vanishingPoints;
        if (selectedObjects == null || selectedObjects.isEmpty()) {
            if (vps != null) {
                for (PointF vp : vps) {
                    // Rescales each vanishing point from detector pixels into the 300 space in
                    // place, so the stored array holds scaled values afterward.
                    vp.x = vp.x / lineDetectResult.width * imageSize;
                    vp.y = vp.y / lineDetectResult.height * imageSize;
                }
                logger.debug("vanishing point 1: " + vps[0], new Object[0]);
                // Only the first point is tested against the central region; a second point is
                // used only in the two-point case below.
                PointF selectedVP = vps[0];
                // Inside the 50..250 band on both axes, the vanishing point is snapped to the
                // center or a thirds corner, with the same 30-unit gap cap as the saliency rule.
                if (selectedVP.x >= 50 && selectedVP.x < imageSize - 50 && selectedVP.y >= 50 && selectedVP.y < imageSize - 50) {
                    suggestionItemTmp = suggestFromCenterOrCorners(selectedVP);
                    suggestionItemTmp.suggestionRuleStr = "Rule of Vanishing Point - move the vanishing point to the nearest thirds point or center of the image.";

                    // keep the vertical gap between from and to at most 30
                    if (suggestionItemTmp.to.y - suggestionItemTmp.from.y > 30) {
                        suggestionItemTmp.from = new PointF(suggestionItemTmp.from.x, suggestionItemTmp.to.y - 30);
                    }
                    return smoothWithHistory(suggestionItemTmp, enableHistory);

                } else if (vps.length == 2) {
                    PointF vp2 = vps[1];
                    logger.debug("vanishing point 2: " + vps[1], new Object[0]);

                    // Two points at about the same height (within 50) and at least 300 apart, the
                    // full image width, are averaged; the midpoint must lie within x 100..200 and
                    // y 40..250 to be used.
                    if (Math.abs(selectedVP.y - vp2.y) <= 50 && Math.abs(selectedVP.x - vp2.x) >= 300) {
                        float ymean = (selectedVP.y + vp2.y) / 2;
                        float xmean = (selectedVP.x + vp2.x) / 2;
                        if (xmean >= 100 && xmean <= 200 && ymean >= 40 && ymean <= 250) {
                            PointF middleVP = new PointF(xmean, ymean);
                            logger.debug("mid vanishing point: " + middleVP, new Object[0]);

                            suggestionItemTmp = suggestVerticalThirds(middleVP);
                            suggestionItemTmp.suggestionRuleStr = "Rule of Vanishing Point - move the middle of two vanishing points vertically to the nearest thirds line or center line.";

                            // keep the vertical gap between from and to at most 30
                            if (suggestionItemTmp.to.y - suggestionItemTmp.from.y > 30) {
                                suggestionItemTmp.from = new PointF(suggestionItemTmp.from.x, suggestionItemTmp.to.y - 30);
                            }
                            return smoothWithHistory(suggestionItemTmp, enableHistory);
                        }
                    }
                }
                // Otherwise, a first point up to 150 beyond either side and inside the vertical
                // band is aligned only in y, to the row at 100, 150 or 200; this is also reached
                // when the two-point test fails.
                if (selectedVP.x >= -150 && selectedVP.x < imageSize + 150 && selectedVP.y >= 50 && selectedVP.y < imageSize - 50) {
                    suggestionItemTmp = suggestVerticalThirds(selectedVP);
                    suggestionItemTmp.suggestionRuleStr = "Rule of Vanishing Point - move the vanishing point (at edge or outside) vertically to the nearest thirds line or center line.";

                    // keep the vertical gap between from and to at most 30
                    if (suggestionItemTmp.to.y - suggestionItemTmp.from.y > 30) {
                        suggestionItemTmp.from = new PointF(suggestionItemTmp.from.x, suggestionItemTmp.to.y - 30);
                    }
                    return smoothWithHistory(suggestionItemTmp, enableHistory);

                } else if (selectedVP.x >= 50 && selectedVP.x < imageSize - 50 && selectedVP.y >= -150 && selectedVP.y < imageSize + 150) {
                    // A point up to 150 beyond the top or bottom and central horizontally is
                    // aligned only in x, with no gap cap.
                    suggestionItemTmp = suggestHorizontalThirds(selectedVP);
                    suggestionItemTmp.suggestionRuleStr = "Rule of Vanishing Point - move the vanishing point (at edge or outside) horizontally to the nearest thirds line or center line.";
                    return smoothWithHistory(suggestionItemTmp, enableHistory);

                }
            }
        }

        // vertical/horizontal dominant Line
        List<Integer[]> lines = lineDetectResult.lines;
        // Drops lines whose third value is under 180, walking backward so removals do not shift
        // unvisited indices; this shortens lineDetectResult.lines itself.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i)[2] < 180) {
                lines.remove(i);
            }
        }

        if (lines.size() > 0) {
            int dominantLineTheta = 0;
            int dominantLineRho = 0;
            int deviation = 181;
            for (int i = 0; i < lines.size(); i++) {
                int theta = lines.get(i)[1];
                // Deviation is the angle's distance from the nearest of 0, 90 and 180, so 88 gives
                // 2 and 45 gives 45; the line closest to an axis wins, the first on ties.
                int curDeviation = Math.min(Math.min(theta, Math.abs(theta - 90)), 180 - theta);
                if (curDeviation < deviation) {
                    dominantLineTheta = theta;
                    dominantLineRho = lines.get(i)[0];
                    deviation = curDeviation;
                }
            }
            // only show vertical/horizontal when there is no dominant object detected in the image
            if ((selectedObjects == null || selectedObjects.isEmpty()) && lines.size() == 1) {
                // Within 2 degrees of an axis the line counts as vertical or horizontal; otherwise
                // it is tested against the image diagonals.
                if (deviation <= 2) {
                    // Maps theta above 90 to a negative value, so isVertical is true when theta is
                    // nearer 0 or 180 than 90: 178 becomes -2 and counts as vertical, while 88
                    // counts as horizontal.
                    int theta = dominantLineTheta > 90 ? dominantLineTheta - 180 : dominantLineTheta;
                    boolean isVertical;
                    if (Math.abs(theta) < Math.abs(dominantLineTheta - 90)) {
                        isVertical = true;
                    } else {
                        isVertical = false;
                    }
                    // Line position on the 300 scale, with rho offset by half the image size. For
                    // a horizontal line, height 600 and rho -100 give (-100 + 300) / 600 * 300 =
                    // 100. A vertical line uses the width instead and flips rho's sign when theta
                    // is above 90.
                    int dominantLineLeaningFactor = (int) ((dominantLineRho + lineDetectResult.height / 2.0) / lineDetectResult.height * imageSize);
                    if (isVertical) {
                        dominantLineLeaningFactor = (int) ((dominantLineTheta < 90 ? dominantLineRho + lineDetectResult.width / 2 : -dominantLineRho + lineDetectResult.width / 2) * 1.0 / lineDetectResult.width * imageSize);
                    }
                    logger.debug("line location is: " + dominantLineLeaningFactor, new Object[0]);
                    // Positions from 40 up to 260 are snapped: a vertical line moves in x toward x
                    // = 100, 150 or 200, and a horizontal one in y toward those rows.
                    if (dominantLineLeaningFactor >= 40 && dominantLineLeaningFactor < 260) {
                        if (isVertical) {
                            suggestionItem = suggestHorizontalThirds(new PointF(dominantLineLeaningFactor, 150));
                        } else {
                            suggestionItem = suggestVerticalThirds(new PointF(150, dominantLineLeaningFactor));
                        }
                        suggestionItem.suggestionRuleStr = "Vertical/Horizontal Dominant Line - move the major line to thirds line, or to center for symmetry.";
                        return smoothWithHistory(suggestionItem, enableHistory);
                    }
                } else {
                    // diagonal dominant line
                    double degree = Math.PI;
                    // Angle of the image diagonal's normal in whole degrees: width 400 and height
                    // 300 give atan2 = 36.87, truncated to 36, so 54. The line qualifies within 5
                    // degrees of 54 or of 180 - 54 = 126.
                    int diagonalTheta = 90 - (int) (Math.atan2(lineDetectResult.height, lineDetectResult.width) / degree * 180);
                    logger.debug("diagonal theta: " + diagonalTheta, new Object[0]);
                    int deltaTheta = dominantLineTheta - diagonalTheta;
                    if (Math.abs(deltaTheta) <= 5 || Math.abs(dominantLineTheta - (180 - diagonalTheta)) <= 5) {
                        // Offset of the line along x, scaled to the 300 space; the first diagonal
                        // puts the target at (150+d, 150+d), the other at (150-d, 150+d).
                        double deltaX = ((double) dominantLineRho) / Math.cos(diagonalTheta / 180. * degree) / 2. / lineDetectResult.width * imageSize;
                        logger.debug("diagonal x is " + deltaX, new Object[0]);
                        if (Math.abs(deltaTheta) <= 5) {
                            float rightUpDiagonal = (float) (150 + deltaX);
                            suggestionItem.to = new PointF(rightUpDiagonal, rightUpDiagonal);
                        } else {
                            suggestionItem.to = new PointF((float) (150 - deltaX), (float) (150 + deltaX));
                        }
                        logger.debug("diagonal to is " + suggestionItem.to, new Object[0]);
                        // This reuses the item from the face and person rules, so its angle and
                        // any fields not set here carry over.
                        suggestionItem.from = new PointF(150, 150);
                        suggestionItem.direction = directionBetween(suggestionItem.from, suggestionItem.to);
                        suggestionItem.suggestionRuleStr = "Diagonal Dominant Line - move the dominant line to diagonal of the image.";
                        return smoothWithHistory(suggestionItem, enableHistory);
                    }
                }
            }

        }

        // A dominant category exists but no earlier rule returned: the default is stay at the
        // center, refined by the person and object rules.
        if (selectedObjects != null && !selectedObjects.isEmpty()) {
            suggestionItem.direction = Direction.stay;
            suggestionItem.from = new PointF(150, 150);
            suggestionItem.to = new PointF(150, 150);
            PointF windowCenter = new PointF(imageSize / 2f, imageSize / 2f);

            // All selected objects share one label, so checking the first is enough; the first
            // person cut at the top (top under 15) or matching the feet test returns at once.
            if (selectedObjects.get(0).label.equals("person")) {
                for (ObjectResult oba : selectedObjects) {
                    RectF box = oba.box;
                    if (box.top < 15) {
                        suggestionItem.direction = Direction.up;
                        suggestionItem.from = new PointF(150, 150);
                        suggestionItem.to = new PointF(150, 125);
                        suggestionItem.suggestionRuleStr = "Avoid Amputation - do not amputate head.";
                        return smoothWithHistory(suggestionItem, enableHistory);
                    } else {
                        // amputate feet
                        if (aspectRatio(box) * aspectRatioOfWindow > 2.8 && aspectRatio(box) * aspectRatioOfWindow < 3.4 && box.bottom > 290 && box.top > 25) {
                            // Feet test: scaled aspect strictly between 2.8 and 3.4, box reaching
                            // below y 290, and top more than 25 from the top edge.
                            logger.info("Suggested Moving Direction: down, don't amputate feet, aspect is " + aspectRatio(box) * aspectRatioOfWindow, new Object[0]);
                            suggestionItem.direction = Direction.down;
                            suggestionItem.from = new PointF(150, 150);
                            suggestionItem.to = new PointF(150, 170);
                            suggestionItem.suggestionRuleStr = "Avoid Amputation - do not amputate feet.";
                            return smoothWithHistory(suggestionItem, enableHistory);
                        }
                    }
                }
            }
            Set<String> scenicClasses = new HashSet<String>(Arrays.asList("sky", "landscape", "ground", "wall", "dining table", "table-tennis table"));

            // for multiple objects use centroid
            if (selectedObjects.size() == 1) {
                // A single object goes to objectRuleSuggestion, which updates this item in place
                // except for small boxes.
                suggestionItem = objectRuleSuggestion(selectedObjects.get(0), suggestionItem, false, aspectRatioOfWindow);
            } else {
                // Several objects: area-weighted centroid, e.g. areas 100 and 300 centered at x
                // 100 and 200 give (10000 + 60000) / 400 = 175.
                float areaSum = 0;
                float centroid_x = 0, centroid_y = 0;
                for (ObjectResult oba : selectedObjects) {
                    if (scenicClasses.contains(oba.label)) {
                        continue;
                    }
                    RectF box = oba.box;
                    double area = area(box);
                    areaSum += area;
                    centroid_x += area * box.centerX();
                    centroid_y += area * box.centerY();
                    logger.debug("Suggested Moving Direction: multiple box " + box, new Object[0]);
                }
                // No counted area leaves both sums at zero, and the stay item is returned before
                // the division.
                if (centroid_x == 0 && centroid_y == 0) {
                    return smoothWithHistory(suggestionItem, enableHistory);
                }
                centroid_x = centroid_x / areaSum;
                centroid_y = centroid_y / areaSum;
                logger.debug("Suggested Moving Direction: centroid_x = " + centroid_x + ", centroid_y = " + centroid_y, new Object[0]);
                // The direction changes from stay only when the centroid is more than 25 from the
                // center, but from and to are always set.
                if (distance(new PointF(centroid_x, centroid_y), windowCenter) > 25) {
                    suggestionItem.direction = directionBetween(windowCenter, new PointF(centroid_x, centroid_y));
                }
                suggestionItem.from = windowCenter;
                suggestionItem.to = new PointF(centroid_x, centroid_y);
                suggestionItem.suggestionRuleStr = "Balancing Elements - move the centroid of multiple objects to the center of image.";
            }
            return smoothWithHistory(suggestionItem, enableHistory);
        } else {
            return smoothWithHistory(suggestionItem, enableHistory);
        }
    }

    /**
     * Face and person rules, returning an item with direction noSuggestion when none applies. One
     * face larger than 400 in area (20 by 20) goes straight to faceSuggestion. Otherwise several
     * faces are framed as a group. When the objects are persons, head and feet cuts are checked
     * before single- or multi-person placement. objects must not be null, and boxes and face rects
     * may be changed in place.
     */
    public static SuggestionItem facesAndPersonsSuggestion(List<FaceDetected> faceDetecteds, List<ObjectResult> objects, float aspectRatioOfWindow, boolean isLargeFace, float facePlacementTop, float facePlacementBottom) {
        SuggestionItem item = new SuggestionItem();
        item.direction = Direction.noSuggestion;

        logger.debug("face number: " + (faceDetecteds == null ? 0 : faceDetecteds.size()), new Object[0]);
        // if there is one large face, do not consider other objects
        if (faceDetecteds != null && faceDetecteds.size() == 1 && area(faceDetecteds.get(0).rect) > 400) {
            return faceSuggestion(faceDetecteds, isLargeFace, facePlacementTop, facePlacementBottom);
        }

        // face rules don't apply, check person rules
        float personTop = 0;
        // personTop ends up as the lowest bottom edge among the person boxes, 0 when there are
        // none; values between 0 and 255 later push the targets down by 255 minus that edge.
        if (!objects.isEmpty() && objects.get(0).label.equals("person")) {
            for (ObjectResult obj : objects) {
                personTop = Math.max(personTop, obj.box.bottom);
            }

        }

        if (faceDetecteds != null && faceDetecteds.size() > 1) {
            // The union is written into the first face's rect, which is the same object.
            RectF facesBox = faceDetecteds.get(0).rect;
            for (FaceDetected f : faceDetecteds) {
                facesBox.left = Math.min(facesBox.left, f.rect.left);
                facesBox.top = Math.min(facesBox.top, f.rect.top);
                facesBox.right = Math.max(facesBox.right, f.rect.right);
                facesBox.bottom = Math.max(facesBox.bottom, f.rect.bottom);
            }
            // Target row: the group center, at most 150, but never less than half the group height
            // plus up to 50. Example: faces from y 20 to 100 give min(150, 60) = 60 against 40 +
            // 40 = 80, so 80; a personTop of 235 then adds 20, capped at 150.
            float targetY = Math.max(Math.min(150, facesBox.centerY()), facesBox.height() * 0.5f + Math.min(50, facesBox.height() * 0.5f));
            if (personTop > 0 && personTop < 255) {
                targetY = Math.min(150, targetY + 255 - personTop);
            }
            item.from = new PointF(150, targetY);
            item.to = new PointF(facesBox.centerX(), facesBox.centerY());
            item.direction = directionBetween(item.from, item.to);
            item.suggestionRuleStr = "Multiple Faces Rule - move multiple faces to center of the image in X direction, and make sure the faces are not too low or high in Y direction.";
        } else if (!objects.isEmpty() && objects.get(0).label.equals("person")) {
            // Without several faces, these person rules run when the dominant objects are persons.
            for (ObjectResult obj : objects) {
                RectF box = obj.box;
                double aspect = aspectRatio(box) * aspectRatioOfWindow;
                logger.debug("person aspect: " + aspectRatio(box) * aspectRatioOfWindow, new Object[0]);
                // person is too high and that is the face is missed detected
                if (box.top < 15 && aspect > 0.8) {
                    // A person touching the top edge with scaled aspect over 0.8 is treated as a
                    // cut head only when no face is known or the first face sits high (top under
                    // 75); otherwise the loop goes on.
                    if (faceDetecteds == null || faceDetecteds.isEmpty() || faceDetecteds.get(0).rect.top < 75) {
                        item.direction = Direction.up;
                        item.from = new PointF(150, 150);
                        item.to = new PointF(150, 125);
                        item.suggestionRuleStr = "Avoid Amputation - do not amputate head.";
                        return item;
                    }
                } else if (aspect > 2.8 && aspect < 3.4) {
                    // amputate feet
                    if (box.bottom > 290 && box.top > 25) {
                        // diff is 20 minus the space below the box: bottom 295 leaves 5, so diff
                        // is 15 and to is (150,165).
                        int diff = 20 - (imageSize - (int) box.bottom);
                        item.direction = Direction.down;
                        item.from = new PointF(150, 150);
                        item.to = new PointF(150, 150 + diff);
                        item.suggestionRuleStr = "Avoid Amputation - do not amputate feet.";
                    }
                    // Any person in this aspect band ends the search, with noSuggestion when the
                    // edge conditions fail.
                    return item;
                }
            }
            // only if there is one person detected
            if (objects.size() == 1 && aspectRatio(objects.get(0).box) * aspectRatioOfWindow > 2.8) {
                // A lone tall person is snapped to x 100, 150 or 200 on the row of its own center,
                // pushed down when personTop is between 0 and 255, with no 150 cap here.
                RectF box = objects.get(0).box;
                float targetY = box.centerY();
                if (personTop > 0 && personTop < 255) {
                    targetY = targetY + 255 - personTop;
                }
                item = suggestThreePointsAtRow(new PointF(box.centerX(), box.centerY()), targetY);
                item.suggestionRuleStr = "Person Rule - move the portrait to nearest thirds-line or center-line of the image.";
            }
            if (objects.size() > 1) {
                // Multiple persons: the union is written into the first person's box.
                RectF personsBox = objects.get(0).box;
                for (ObjectResult o : objects) {
                    RectF box = o.box;
                    personsBox.left = Math.min(personsBox.left, box.left);
                    personsBox.top = Math.min(personsBox.top, box.top);
                    personsBox.right = Math.max(personsBox.right, box.right);
                    personsBox.bottom = Math.max(personsBox.bottom, box.bottom);
                }
                // Row clamp keeping the union at least 25 from the top and 15 from the bottom:
                // height 200 gives max(min(185, centerY), 125).
                float targetY = Math.max(Math.min(285 - personsBox.height() * 0.5f, personsBox.centerY()), personsBox.height() * 0.5f + 25);
                if (personTop > 0 && personTop < 255) {
                    targetY = targetY + 255 - personTop;
                }
                item.from = new PointF(150, targetY);
                item.to = new PointF(personsBox.centerX(), personsBox.centerY());
                item.direction = directionBetween(item.from, item.to);
                item.suggestionRuleStr = "Multiple Persons Rule - move multiple persons to center of the image in X direction, and make sure the position in Y direction is not too low or too high.";
            }
        }
        return item;
    }

    /**
     * Single-face framing: noSuggestion unless exactly one face is given and its center lies
     * inside the allowed band. The face rect is clamped to the window in place. Faces over 25
     * percent of the window, or 10 percent with isLargeFace, are aimed at x 150; smaller ones at
     * the nearest of x 100, 150 and 200.
     */
    public static SuggestionItem selfieSuggestion(List<FaceDetected> faceDetecteds, boolean isLargeFace, float facePlacementTop, float facePlacementBottom) {
        SuggestionItem item = new SuggestionItem();
        item.direction = Direction.noSuggestion;
        item.suggestionRuleStr = "Selfie Rule - no face or more than one face detected.";
        logger.debug("selfie: face number = " + faceDetecteds.size(), new Object[0]);

        logger.debug("selfie: " + item.suggestionRuleStr, new Object[0]);
        if (faceDetecteds == null || faceDetecteds.isEmpty() || faceDetecteds.size() > 1) {
            logger.info("Face Logic: %s", item.suggestionRuleStr);
            return item;
        }

        if (isFaceOutOfWindow(faceDetecteds.get(0), facePlacementTop, facePlacementBottom)) {
            item.suggestionRuleStr = "Face Rule - face is out of window";
            logger.info("Face Logic: %s", item.suggestionRuleStr);
            return item;
        }

        // isLargeFace lowers the area limit and doubles the headroom factor used for targetY.
        double faceArea = 0.25;
        float scale = 0.25f;   // front-facing face
        if (isLargeFace) {
            faceArea = 0.1f;
            scale = 0.5f;    // larger face
        }

        FaceDetected faceDetected = faceDetecteds.get(0);
        RectF faceBox = faceDetected.rect;
        faceBox.left = Math.max(0, faceBox.left);
        faceBox.top = Math.max(0, faceBox.top);
        faceBox.right = Math.min(imageSize, faceBox.right);
        faceBox.bottom = Math.min(imageSize, faceBox.bottom);

        float x = faceBox.centerX();
        float y = faceBox.centerY();
        PointF faceCenter = new PointF(x, y);

        logger.debug("selfie: face box = " + faceBox, new Object[0]);

        float windowArea = imageSize * imageSize;
        logger.debug("selfie: face area = " + area(faceBox) / windowArea, new Object[0]);
        float targetY = Math.min(150, faceBox.centerY());
        logger.debug("selfie: targetY 1 = " + targetY, new Object[0]);
        // Target row: the face center, at most 150, but at least half the face height plus scale
        // times the height, capped at 100 * scale. Example: a face from y 60 to 180 with scale
        // 0.25 gives min(150, 120) = 120 against 60 + 25 = 85, so 120.
        targetY = Math.max(targetY, faceBox.height() * 0.5f + Math.min(100 * scale, faceBox.height() * scale));
        logger.debug("selfie: targetY 2 = " + targetY, new Object[0]);

        // large front-facing faces
        if (area(faceBox) > faceArea * windowArea) {
            item.from = new PointF(150, targetY);
            item.to = faceCenter;
            item.direction = directionBetween(item.from, item.to);
            item.suggestionRuleStr = "Selfie Rule - move larger front-facing face to center line.";

        } else {
            // small front-facing faces
            item = suggestThreePointsAtRow(faceCenter, targetY);
            item.suggestionRuleStr = "Selfie Rule - move smaller front-facing face to nearest center line or thirds line.";
        }
        logger.info("Face Logic: %s", item.suggestionRuleStr);

        return item;
    }

    /**
     * Drops faces from the list in place, keeping the largest. A face goes when its area is below
     * areaRatioThresh of the largest. It also goes when below largestAreaThresh of it with a nose
     * offset more than angleThresh from the largest face's. With 0.4, 0.8 and 0.1 and a largest
     * area of 10000, 3000 always goes, 7000 goes only with a differing pose, and 9000 stays.
     */
    private static void excludeSmallFaces(List<FaceDetected> faceDetecteds, double areaRatioThresh, double largestAreaThresh, double angleThresh) {
        if (faceDetecteds == null || faceDetecteds.size() <= 1) {
            return;
        }
        int indexLargest = 0, i = 0;
        double maxArea = 0;
        // The first face wins on equal areas since the comparison is strict.
        for (FaceDetected face : faceDetecteds) {
            double areaTmp = area(face.rect);
            if (areaTmp > maxArea) {
                maxArea = areaTmp;
                indexLargest = i;
            }
            i++;
        }

        float largestOffset = noseOffset(faceDetecteds.get(indexLargest));
        // Backward removal keeps indices valid; the largest face is never removed while both
        // ratios are below 1.
        for (i = faceDetecteds.size() - 1; i >= 0; i--) {
            FaceDetected face = faceDetecteds.get(i);
            double areaTmp = area(face.rect);
            float offset = noseOffset(face);
            if (areaTmp < maxArea * areaRatioThresh || areaTmp < maxArea * largestAreaThresh && Math.abs(offset - largestOffset) > angleThresh) {
                faceDetecteds.remove(i);

            }
        }
    }

    /**
     * Allowed rows run from facePlacementTop to 1 - facePlacementBottom of the image: 0.1 and 0.2
     * keep centers between y 30 and 240.
     */
    private static boolean isFaceOutOfWindow(FaceDetected face, float facePlacementTop, float facePlacementBottom) {
        return face.rect.centerY() < facePlacementTop * imageSize || face.rect.centerY() > imageSize - facePlacementBottom * imageSize;
    }

    private static double distance(PointF startPoint, PointF endPoint) {
        // calculate euclidean distance
        return Math.sqrt(Math.pow(startPoint.x - endPoint.x, 2) + Math.pow(startPoint.y - endPoint.y, 2));
    }

    /**
     * Height over width; a zero-width box gives infinity or NaN.
     */
    private static double aspectRatio(RectF rect) {
        return rect.height() / rect.width();
    }

    /**
     * Area-weighted centroid of the non-scenic objects, normalized by the image size;
     * (-1, -1) when several objects together cover most of the image, null when there is none.
     */
    public static PointF saliencyCenter(List<ObjectResult> objectResults) {
        if (objectResults == null || objectResults.isEmpty()) {
            return null;
        }

        List<ObjectResult> objectResultList = new ArrayList<>();
        // Scenic labels are left out of both the centroid and the spread test.
        Set<String> scenicClasses = new HashSet<String>(Arrays.asList("sky", "landscape", "ground", "wall", "dining table"));
        for (ObjectResult result : objectResults) {
            if (!scenicClasses.contains(result.label)) {
                objectResultList.add(result);
            }
        }
        float areaSum = 0;
        float centroid_x = 0, centroid_y = 0;
        for (ObjectResult oba : objectResultList) {
            RectF box = oba.box;
            double area = area(box);
            areaSum += area;
            centroid_x += area * box.centerX();
            centroid_y += area * box.centerY();
        }

        // Zero sums, from only scenic objects or zero-area boxes, also give null, before the
        // division.
        if (centroid_x == 0 && centroid_y == 0) {
            return null;
        }
        centroid_x = centroid_x / areaSum;
        centroid_y = centroid_y / areaSum;

        if (objectResultList.size() > 1) {
            // The spread box is built in the first non-scenic object's own box, changing it for
            // the caller.
            RectF bigBox = objectResultList.get(0).box;
            for (ObjectResult oba : objectResultList) {
                RectF box = oba.box;
                bigBox.left = Math.min(bigBox.left, box.left);
                bigBox.top = Math.min(bigBox.top, box.top);
                bigBox.right = Math.max(bigBox.right, box.right);
                bigBox.bottom = Math.max(bigBox.bottom, box.bottom);
            }
            logger.debug("multiple saliency: " + objectResultList.size() + ", area = " + area(bigBox) / (300 * 300), new Object[0]);
            // Over 60 percent of the window (54000), the union counts as spread out and (-1,-1) is
            // returned instead of the centroid.
            if (area(bigBox) > 0.6 * imageSize * imageSize) {
                return new PointF(-1, -1);
            }
        }

        // Dividing by 300 puts the result in 0..1 units, matching the line detector's saliency
        // center that computeSuggestion may use instead.
        PointF centroid = new PointF(centroid_x / imageSize, centroid_y / imageSize);
        return centroid;
    }

    /**
     * Aligns only in x: the candidates share the point's own row, so the nearest of x = 100, 150
     * and 200 is taken, e.g. x 170 picks 150.
     */
    private static SuggestionItem suggestHorizontalThirds(PointF saliencyCenterPoint) {
        float currentY = saliencyCenterPoint.y;
        PointF[] points = {new PointF(100, currentY), new PointF(150, currentY), new PointF(200, currentY)};

        double minDistance = 10000;
        PointF minPoint = points[0];
        for (PointF p : points) {
            double dis = distance(saliencyCenterPoint, p);
            if (dis < minDistance) {
                minDistance = dis;
                minPoint = p;
            }
        }
        SuggestionItem item = new SuggestionItem();
        item.direction = minDistance < 1 ? Direction.stay : directionBetween(minPoint, saliencyCenterPoint);
        item.from = minPoint;
        item.to = saliencyCenterPoint;
        return item;
    }

    /**
     * Picks a column by range rather than distance: x at most 100 uses 100, at least 200 uses 200,
     * and anything between uses 150. So x 120 goes to 150 although 100 is nearer.
     */
    private static SuggestionItem suggestBandPoint(PointF from, float targetY) {
        PointF bandCenter = new PointF(150, targetY);
        if (from.x <= 100) {
            bandCenter = new PointF(100, targetY);
        } else if (from.x >= 200) {
            bandCenter = new PointF(200, targetY);
        }
        double dis = distance(from, bandCenter);
        SuggestionItem s = new SuggestionItem();
        s.direction = dis < 1 ? Direction.stay : directionBetween(bandCenter, from);
        s.from = bandCenter;
        s.to = from;

        return s;
    }

    /**
     * Single-face framing used by facesAndPersonsSuggestion. Small or off-pose faces are first
     * removed from the caller's list, and then exactly one face with an allowed center is needed.
     * Faces near a side edge go to that side's thirds line, large turned faces are placed by one
     * eye, and the rest by the face center via suggestBandPoint. The face rect is clamped in
     * place.
     */
    public static SuggestionItem faceSuggestion(List<FaceDetected> faceDetecteds, boolean isLargeFace, float facePlacementTop, float facePlacementBottom) {
        SuggestionItem item = new SuggestionItem();
        item.direction = Direction.noSuggestion;
        item.suggestionRuleStr = "Face Rule - no face or more than one face detected.";
        logger.debug("face1: face number = " + faceDetecteds.size(), new Object[0]);

        excludeSmallFaces(faceDetecteds, 0.4, 0.80, 0.1);

        logger.debug("face1: excluded face number = " + faceDetecteds.size(), new Object[0]);
        if (faceDetecteds == null || faceDetecteds.isEmpty() || faceDetecteds.size() > 1) {
            logger.info("Face Logic: %s", item.suggestionRuleStr);
            return item;
        }

        if (isFaceOutOfWindow(faceDetecteds.get(0), facePlacementTop, facePlacementBottom)) {
            item.suggestionRuleStr = "Face Rule - face is out of window";
            logger.info("Face Logic: %s", item.suggestionRuleStr);
            return item;
        }

        // Largest nose offset that still counts as front-facing; isLargeFace makes the test
        // stricter.
        float deltaX_thre = 0.1f;   // front-facing face
        if (isLargeFace) {
            deltaX_thre = 0.07f;    // larger face
        }

        FaceDetected faceDetected = faceDetecteds.get(0);
        RectF faceBox = faceDetected.rect;
        faceBox.left = Math.max(0, faceBox.left);
        faceBox.top = Math.max(0, faceBox.top);
        faceBox.right = Math.min(imageSize, faceBox.right);
        faceBox.bottom = Math.min(imageSize, faceBox.bottom);

        float x = faceBox.centerX();
        float y = faceBox.centerY();
        PointF faceCenter = new PointF(x, y);

        logger.debug("face1: face box = " + faceBox, new Object[0]);

        double windowArea = imageSize * imageSize;
        logger.debug("face1: face area = " + area(faceBox) / windowArea, new Object[0]);
        boolean frontPose = true;
        boolean isLeftFacing = false;
        // Pose is judged only for faces over 1 percent of the window (900) with nonzero nose and
        // face-side x values; otherwise the face is taken as frontal.
        if (area(faceBox) / windowArea > 0.01 && faceDetected.nose.x != 0 && faceDetected.leftFace.x != 0) {
            float xOffset = noseOffset(faceDetected);
            logger.debug("face1: deltaX = " + xOffset, new Object[0]);
            logger.debug("face1: d left face = " + faceDetected.leftFace.x, new Object[0]);
            // A negative offset beyond the limit sets left-facing and a positive one right-facing;
            // both mark the pose as not frontal.
            if (xOffset < -deltaX_thre) {
                isLeftFacing = true;
                frontPose = false;
            } else if (xOffset > deltaX_thre) {
                isLeftFacing = false;
                frontPose = false;
            }
        }
        // Same row rule as for groups of faces: a face from y 40 to 140 gives min(150, 90) = 90
        // against 50 + 50 = 100, so 100.
        float targetY = Math.max(Math.min(150, faceBox.centerY()), faceBox.height() * 0.5f + Math.min(50, faceBox.height() * 0.5f));

        // faceBox is too close to boundary, no eye location is used
        if (faceBox.left < 25) {
            // Edge checks come before the eye rules: a box starting left of x 25 goes to the left
            // thirds line x 100, and one ending right of 275 goes to x 200.
            item.from = new PointF(100, targetY);
            item.to = faceCenter;
            item.direction = directionBetween(item.from, item.to);
            item.suggestionRuleStr = "Face Rule (use face box) - if face box is too close to left edge, move the face to left 1/3 line in X direction.";

            logger.info("Face Logic: %s", item.suggestionRuleStr);
            return item;
        } else if (faceBox.right > 275) {
            item.from = new PointF(200, targetY);
            item.to = faceCenter;
            item.direction = directionBetween(item.from, item.to);
            item.suggestionRuleStr = "Face Rule (use face box) - if face box is too close to right edge, move the face to right 1/3 line in X direction.";

            logger.info("Face Logic: %s", item.suggestionRuleStr);
            return item;
        }

        boolean eyesAtHorizontal = false;

        float eyesY = (faceDetected.leftEye.y + faceDetected.rightEye.y) / 2;
        PointF eyesCenter = new PointF((faceDetected.leftEye.x + faceDetected.rightEye.x) / 2, (faceDetected.leftEye.y + faceDetected.rightEye.y) / 2);
        // when face area is large and in side-facing pose, take eye locations into account
        if (!frontPose && area(faceBox) / windowArea > 0.12) {
            // For turned faces over 12 percent of the window, the row snaps by eye height: eyes at
            // y over 110 give 110, under 90 give 90, and between give 100.
            if (eyesY > 110) {
                eyesAtHorizontal = true;
                targetY = 110;
            } else if (eyesY < 90) {
                eyesAtHorizontal = true;
                targetY = 90;
            } else {
                eyesAtHorizontal = true;
                targetY = 100;
            }
        }
        // large side-facing faces
        if (area(faceBox) / windowArea >= 0.12 && !frontPose && eyesAtHorizontal) {
            // A left-facing face is placed by its right eye, toward x 200 if that eye is right of
            // center, else toward x 150; a right-facing face mirrors this with the left eye and x
            // 100. A ratio of exactly 0.12 fails the earlier test, so such faces go to the
            // face-center rule.
            if (isLeftFacing) {
                if (faceDetected.rightEye.x > 150) {
                    item.from = new PointF(200, targetY);
                    // to is the face's own eye PointF, not a copy, so later changes to either
                    // object show in both.
                    item.to = faceDetected.rightEye;
                    item.direction = directionBetween(item.from, item.to);
                    item.suggestionRuleStr = "Face Rule (use eye location) - left-facing face: move right eye to near 1/3 point on the right-upper region.";
                } else {
                    item.from = new PointF(150, targetY);
                    item.to = faceDetected.rightEye;
                    item.direction = directionBetween(item.from, item.to);
                    item.suggestionRuleStr = "Face Rule (use eye location) -  left-facing face: move right eye to X = 1/2 and Y = near upper 1/3.";
                }
            } else {
                if (faceDetected.leftEye.x < 150) {
                    item.from = new PointF(100, targetY);
                    item.to = faceDetected.leftEye;
                    item.direction = directionBetween(item.from, item.to);
                    item.suggestionRuleStr = "Face Rule (use eye location) - right-facing face: move left eye to near 1/3 point on the left-upper region.";
                } else {
                    item.from = new PointF(150, targetY);
                    item.to = faceDetected.leftEye;
                    item.direction = directionBetween(item.from, item.to);
                    item.suggestionRuleStr = "Face Rule (use eye location) - right-facing face: move left eye to to X = 1/2 and Y = near upper 1/3.";
                }
            }
        } else {
            // small faces, rule of thirds
            item = suggestBandPoint(faceCenter, targetY);
            // suggestBandPoint returns a new item, so only the rule text needs setting here.
            item.suggestionRuleStr = "Face Rule (use face center) - small face or frontal face: move face to thirds line or center line in X direction.";
        }
        logger.info("Face Logic: %s", item.suggestionRuleStr);

        return item;
    }

    /**
     * Aligns only in y: the candidates share the point's column, so the nearest row among 100, 150
     * and 200 is taken, e.g. y 130 picks 150.
     */
    private static SuggestionItem suggestVerticalThirds(PointF saliencyCenterPoint) {
        float currentX = saliencyCenterPoint.x;
        PointF[] points = {new PointF(currentX, 100), new PointF(currentX, 150), new PointF(currentX, 200)};

        double minDistance = 10000;

        PointF minPoint = points[0];
        for (PointF p : points) {
            double dis = distance(saliencyCenterPoint, p);
            if (dis < minDistance) {
                minDistance = dis;
                minPoint = p;
            }
        }
        SuggestionItem item = new SuggestionItem();
        item.direction = minDistance < 1 ? Direction.stay : directionBetween(minPoint, saliencyCenterPoint);
        item.from = minPoint;
        item.to = saliencyCenterPoint;
        return item;
    }


    /**
     * Prefers the center: the corners, at 100 and 200 on each axis, are searched only when the
     * point is more than 50 from (150,150). Example: (180,140) is about 32 away and stays on the
     * center. (200,110) is 64 away and snaps to (200,100), which is 10 away and just outside the
     * stay radius.
     */
    private static SuggestionItem suggestFromCenterOrCorners(PointF saliencyCenterPoint) {

        PointF[] points = {new PointF(150, 150), new PointF(100, 100), new PointF(200, 100), new PointF(100, 200), new PointF(200, 200)};
        double minDistance = distance(saliencyCenterPoint, points[0]);
        PointF minPoint = points[0];

        if (minDistance > 50) {
            for (PointF p : points) {
                double dis = distance(saliencyCenterPoint, p);
                if (dis < minDistance) {
                    minDistance = dis;
                    minPoint = p;
                }
            }
        }
        SuggestionItem item = new SuggestionItem();
        item.direction = minDistance < 10 ? Direction.stay : directionBetween(minPoint, saliencyCenterPoint);
        item.from = minPoint;
        item.to = saliencyCenterPoint;
        return item;
    }

}
