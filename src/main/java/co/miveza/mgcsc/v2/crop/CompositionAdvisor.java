/*
 * Turns detection results for one image (faces with landmarks, labelled object boxes, line and
 * vanishing-point data, device tilt) into a single framing hint. It works in a square 300 by 300
 * frame, where 100 and 200 are the thirds lines and 150 is the center. computeSuggestion is the
 * entry point: it narrows objects to one priority category, tries the face and person rules, then
 * the saliency, vanishing-point, dominant-line and object rules in turn, and the first rule that
 * applies returns. Each hint is a SuggestionItem whose from is the target spot, whose to is where
 * the subject is now, and whose direction is the 45-degree sector from from to to. Most results
 * pass through smoothSuggestion, whose static history is shared by every call, so a hint appears
 * only after several consistent calls. adjustForFaces is a separate step that widens a crop window
 * around faces and nudges it up or down.
 */
package co.miveza.mgcsc.v2.crop;

import android.graphics.PointF;
import android.graphics.RectF;

import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.entities.Direction;
import co.miveza.mgcsc.entities.FaceDetected;
import co.miveza.mgcsc.entities.ObjectResult;
import co.miveza.mgcsc.entities.SuggestionItem;
import co.miveza.mgcsc.utils.LineDetectResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import static co.miveza.mgcsc.entities.Direction.down;
import static co.miveza.mgcsc.entities.Direction.left;
import static co.miveza.mgcsc.entities.Direction.noSuggestion;
import static co.miveza.mgcsc.entities.Direction.right;
import static co.miveza.mgcsc.entities.Direction.rotateCCW;
import static co.miveza.mgcsc.entities.Direction.rotateCW;
import static co.miveza.mgcsc.entities.Direction.stay;
import static co.miveza.mgcsc.entities.Direction.up;

/**
 * Holds only static members, so the smoothing queues and counters below are process-wide and calls
 * for different images or streams feed one history.
 */
public class CompositionAdvisor {

    /**
     * Recent goal points (from) and subject points (to) used by smoothSuggestion. The two queues
     * are always appended, polled and cleared together, so they stay the same length and hold at
     * most five entries.
     */
    private static Queue<PointF> fromHistory = new LinkedList<>();
    private static Queue<PointF> toHistory = new LinkedList<>();
    private static Queue<Direction> directionHistory = new LinkedList<>();
    /**
     * Counts consecutive smoothing calls whose suggestion lacked from or to; the third such call
     * drops the histories.
     */
    private static int skipCounter = 0;
    private static int frameCounter = 0;

    /**
     * Side length of the square working frame. Every coordinate in this class is in these units,
     * and the hard-coded 100, 150 and 200 match a size of 300 only.
     */
    private static int imageSize = 300;

    private static double area(RectF box) {
        return box.width() * box.height();
    }

    /**
     * Horizontal offset of the nose from the midpoint of the leftFace and rightFace points, as a
     * fraction of box width, where positive means the nose is right of the midpoint. The left edge
     * cancels out, e.g. width 100, nose at 60 and midpoint at 50 from the left edge give 0.1.
     */
    private static float noseOffsetRatio(FaceDetected face) {
        RectF boxLocation = face.rect;
        return (face.nose.x - boxLocation.left) / boxLocation.width() - ((face.leftFace.x + face.rightFace.x) / 2.f - boxLocation.left) / boxLocation.width();
    }

    /**
     * Mean of the points. An empty queue gives NaN from 0/0, so callers pass only non-empty
     * queues.
     */
    private static PointF averagePoint(Queue<PointF> points) {
        float x = 0, y = 0;
        for (PointF p : points) {
            x += p.x;
            y += p.y;
        }
        return new PointF(x / points.size(), y / points.size());
    }

    /**
     * Maps the move from p1 to p2 to one of eight 45-degree sectors, or to stay when the points
     * are under 10 apart. Callers pass the goal first and the subject second, and a caller's own
     * tighter stay test (under 1) still gets stay for any gap under 10.
     */
    private static Direction directionBetween(PointF p1, PointF p2) {
        if (distance(p1, p2) < 10) return stay;

        // y is negated because image y grows downward. Sector 0 means p2 is right of p1, 2 above,
        // 4 left and 6 below, and Direction.values() is indexed in that counterclockwise order.
        double angle = Math.atan2(-p2.y + p1.y, p2.x - p1.x);
        if (angle < 0) angle += Math.PI * 2;

        // Angles within 22.5 degrees of a full turn round to 8, and the modulo folds that back to
        // 0, e.g. 350 degrees gives 7.78, which rounds to 8 and becomes 0.
        int direction = (int) Math.round(angle / (Math.PI / 4)) % 8;
        return Direction.values()[direction];
    }

    // rotation
    public static SuggestionItem rotationSuggestion(float angle, double rotationRatio, boolean smooth) {
        // The tolerance is rotationRatio times 20, truncated to an int, e.g. 0.57 gives 11, so an
        // angle of 12 produces a hint and -8 returns null.
        if (Math.abs(angle) > (int) (rotationRatio*20)) {
            SuggestionItem suggestion = new SuggestionItem();
            suggestion.angle = angle;
            // A positive angle asks for a clockwise turn and a negative one for a counterclockwise
            // turn.
            suggestion.direction = suggestion.angle > 0 ? rotateCW : rotateCCW;
            suggestion.suggestionRuleStr = "Rotation - rotate to make the device oriented in vertical direction";
            // The item has no from or to, so with smoothing on it takes the null branch of
            // smoothSuggestion and is returned unchanged while counting toward the history reset.
            return smoothSuggestion(suggestion, smooth);
        }
        return null;
    }

    // 5 spot points rules
    private static SuggestionItem fiveSpotSuggestion(PointF source) {
        // Targets are the four thirds intersections pulled in to 110/190, plus the center. With
        // ties the earlier entry wins, e.g. source (170,130) is 28.3 from both (190,110) and the
        // center and gets (190,110), with direction sector 5, down and to the left.
        PointF[] goals = {
                new PointF(110, 110), new PointF(190, 110), new PointF(110, 190), new PointF(190, 190),
                new PointF(150, 150)
        };
        PointF closestSpot = goals[0];
        double closestDistance = 10000;
        for (int i = 0; i < goals.length; i++) {
            PointF goal = goals[i];
            double distance = distance(source, goal);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestSpot = goal;
            }
        }

        SuggestionItem suggestion = new SuggestionItem();
        // A box center within 10 of its spot gets stay, and otherwise the direction from the spot
        // toward the center.
        suggestion.direction = closestDistance < 10 ? stay : directionBetween(closestSpot, source);
        suggestion.from = closestSpot;
        suggestion.to = source;
        return suggestion;
    }

    // 3 spot points rules
    private static SuggestionItem thirdsLineSuggestion(PointF source, float y) {
        // All goals share the given y, so the vertical gap is the same for each and the nearest is
        // chosen by x alone. When y differs from source.y by 10 or more, the result never becomes
        // stay and the direction carries a vertical part.
        PointF[] goals = {
                new PointF(100, y), new PointF(150, y), new PointF(200, y)
        };
        PointF closestSpot = goals[0];
        double closestDistance = 10000;
        for (int i = 0; i < goals.length; i++) {
            PointF goal = goals[i];
            double distance = distance(source, goal);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestSpot = goal;
            }
        }

        SuggestionItem suggestion = new SuggestionItem();
        suggestion.direction = closestDistance < 1 ? stay : directionBetween(closestSpot, source);
        suggestion.from = closestSpot;
        suggestion.to = source;
        return suggestion;
    }

    // object rules
    public static SuggestionItem objectRuleSuggestion(ObjectResult objectResult, SuggestionItem suggestion,
                                               boolean isFaceDetected, double aspectRatioFactor) {
        // Chooses one rule for one object box, in this order: ground, sky, tall shape, wide shape,
        // large box, small box. Every branch except the small-box one updates and returns the
        // passed suggestion, so fields a branch leaves unset keep the caller's values.
        // verticalSizeLimit is the full frame area, 90000.
        final float verticalSizeLimit = (float) (imageSize * imageSize);
        // Integer division gives the exact center, 150.
        final PointF thirdsCenterPoint = new PointF(imageSize / 2, imageSize / 2);
        final RectF objectBox = objectResult.box;
        final String label = objectResult.label;

        final Set<String> dislikedLabels = new HashSet<>(Arrays.asList("sky", "landscape", "ground", "wall",
                "dining table", "table-tennis table"));
        boolean isPerson = label.equals("person");

        // landscape
        if (label.equals("landscape") || label.equals("ground")) {
            // Ground-like box whose top is above y 100: move up, with the target at the box top
            // but no higher than 70, e.g. top 40 gives to (150,70).
            if (objectBox.top < 100) {
                suggestion.direction = Direction.up;
                suggestion.from = new PointF(150, 150);
                suggestion.to = new PointF(150, Math.max(objectBox.top, 70));
                suggestion.suggestionRuleStr = "Landscape Rule - move the ground-like objects to the lower part of the image.";
            }
            // A ground-like box that does not meet the test returns the incoming suggestion
            // untouched.
            return suggestion;
        }
        // sky
        if (label.equals("sky")) {
            // Sky reaching the top (under 20) and extending below 140 asks to move down, e.g.
            // bottom 260 gives to (150,200).
            if (objectBox.bottom > 140 && objectBox.top < 20) {
                suggestion.direction = Direction.down;
                suggestion.from = new PointF(150, 100);
                suggestion.to = new PointF(150, Math.min(objectBox.bottom, 200));
                suggestion.suggestionRuleStr = "Landscape Rule - move sky to the upper part of the image.";
            }
            return suggestion;
        }

        PointF goal;
        // ar is height over width. bigRatio scales it by the caller's factor (computeSuggestion
        // passes salientRegionRatio), and both must pass for the tall or wide rules.
        double ar = aspectRatio(objectBox);
        double bigRatio = aspectRatio(objectBox) * aspectRatioFactor;
        PointF center = new PointF(objectBox.centerX(), objectBox.centerY());
        double distanceToThirdsCenter = distance(center, thirdsCenterPoint);
        // Tall-shape rule, e.g. a 60 by 200 box with factor 1 (ar 3.33, height 200). The first
        // block sets direction only in four x bands: below 80, above 220, 120..140 and 160..180.
        // In each band it is the direction from the chosen thirds line toward the box center, and
        // outside the bands the incoming direction is kept.
        if (ar > 1.4 && bigRatio > 1.7 && objectBox.height() > 150) {
                if (center.x < 80) {
                    suggestion.direction = left;
                    suggestion.from = new PointF(100, 150);
                    suggestion.to = new PointF(center.x, 150);
                } else if (center.x > 220) {
                    suggestion.direction = right;
                    suggestion.from = new PointF(200, 150);
                    suggestion.to = new PointF(center.x, 150);
                } else if (center.x > 120 && center.x < 140) {
                    suggestion.direction = right;
                    suggestion.from = new PointF(100, 150);
                    suggestion.to = new PointF(center.x, 150);
                } else if (center.x > 160 && center.x < 180) {
                    suggestion.direction = left;
                    suggestion.from = new PointF(200, 150);
                    suggestion.to = new PointF(center.x, 150);
                }

                // from and to are then set by side alone: centers left of 140 aim at x 100 and
                // centers right of 160 at x 200, while 140..160 keeps the incoming from and to.
                if (center.x < 140) {
                    suggestion.from = new PointF(100, 150);
                    suggestion.to = new PointF(center.x, 150);
                } else if (center.x > 160) {
                    suggestion.from = new PointF(200, 150);
                    suggestion.to = new PointF(center.x, 150);
                }

                suggestion.suggestionRuleStr = "Rule of Thirds - move the long-shape object to nearest thirds line or let it stay at center.";
        } else if (ar < 1 / 1.4 && bigRatio < 1 / 1.7 && objectBox.width() > 150) {
            // Wide-shape rule, the same as the tall rule on the other axis, with thresholds 1/1.4
            // ≈ 0.714 and 1/1.7 ≈ 0.588 on height over width. A person box gets noSuggestion
            // instead of a move.
            if (isPerson) {
                suggestion.direction = noSuggestion;
            } else {
                if (center.y < 80) {
                    suggestion.direction = up;
                    suggestion.from = new PointF(150, 100);
                    suggestion.to = new PointF(150, center.y);
                } else if (center.y > 220) {
                    suggestion.direction = down;
                    suggestion.from = new PointF(150, 200);
                    suggestion.to = new PointF(150, center.y);
                } else if (center.y > 120 && center.y < 140) {
                    suggestion.direction = down;
                    suggestion.from = new PointF(150, 100);
                    suggestion.to = new PointF(150, center.y);
                } else if (center.y > 160 && center.y < 180) {
                    suggestion.direction = up;
                    suggestion.from = new PointF(150, 200);
                    suggestion.to = new PointF(150, center.y);
                }

                // Same side split on y: centers above 140 aim at y 100 and centers below 160 at y
                // 200.
                if (center.y < 140) {
                    suggestion.from = new PointF(150, 100);
                    suggestion.to = new PointF(150, center.y);
                } else if (center.y > 160) {
                    suggestion.from = new PointF(150, 200);
                    suggestion.to = new PointF(150, center.y);
                }

                suggestion.suggestionRuleStr = "Rule of Thirds - move the long-shape object to nearest thirds line or let it stay at center.";
            }
        } else if (area(objectBox) > verticalSizeLimit * 0.15) {  // large size
            // Large box, with area above 0.15 of 90000 (13500), e.g. 120 by 120 = 14400. A center
            // more than 25 from (150,150) gets a move back to the center. Otherwise from and to
            // both sit at the center and direction keeps its incoming value.
            if (distanceToThirdsCenter > 25) {
                suggestion.direction = directionBetween(thirdsCenterPoint, center);
                suggestion.from = thirdsCenterPoint;
                suggestion.to = center;
            } else {
                suggestion.from = new PointF(150, 150);
                suggestion.to = new PointF(150, 150);
            }
            suggestion.suggestionRuleStr = "Object Emphasis - move the large, square-like object to the center of the image.";
        } else {
            // Small box: fiveSpotSuggestion builds a new item, so all incoming fields are
            // discarded.
            suggestion = fiveSpotSuggestion(new PointF(center.x, center.y));
            suggestion.suggestionRuleStr = "Rule of Thirds - move the small, square-like object to the nearest thirds point or center of the image.";
        }

        // For a person box narrower than 200 moved down from the center, the goal y is set to the
        // subject's y but no more than 185, e.g. to.y 230 gives from (150,185); direction is not
        // recomputed.
        if (objectResult.label.equals("person") && suggestion.direction == Direction.down && suggestion.from.equals(150, 150) &&
                objectBox.width() < 200) {
            suggestion.from = new PointF(suggestion.from.x, Math.min(185, suggestion.to.y));
        }
        return suggestion;
    }

    /**
     * Widens a crop window, given in scaled-image pixels, so it covers every face with padding,
     * then shifts it vertically when the hint's subject point sits below the middle. Face and
     * suggestion points are in the 300 frame and are mapped with 300/scaledWidth and
     * 300/scaledHeight. cropWindow and suggestion are changed in place, and the same suggestion is
     * returned.
     */
    public static SuggestionItem adjustForFaces(SuggestionItem suggestion, CropWindow cropWindow, int scaledWidth, int scaledHeight,
                                                List<ObjectResult> objectResults, List<FaceDetected> faceDetecteds, boolean isFaceDetected) {
        // if face is detected, find smallest box containing all faces.
        if (faceDetecteds != null && !faceDetecteds.isEmpty()) {
            // enlargedBox is the first face's own RectF, so the union is written into that face's
            // rect.
            RectF enlargedBox = faceDetecteds.get(0).rect;
            for (FaceDetected face : faceDetecteds) {
                RectF faceBox = face.rect;
                // Each face is padded by 15 on the sides and bottom and 20 on top, clamped to the
                // 0..300 frame, before it joins the union.
                enlargedBox.left = Math.min(enlargedBox.left, Math.max(0, faceBox.left - 15));
                enlargedBox.top = Math.min(enlargedBox.top, Math.max(0, faceBox.top - 20));
                enlargedBox.right = Math.max(enlargedBox.right, Math.min(300, faceBox.right + 15));
                enlargedBox.bottom = Math.max(enlargedBox.bottom, Math.min(300, faceBox.bottom + 15));
            }
            int w = scaledWidth;
            int h = scaledHeight;
            // ratio maps scaled pixels into the frame, and dividing by it maps back, e.g.
            // scaledWidth 600 gives 0.5, so frame x 40 becomes pixel 80.
            float ratio = 300f / w;
            float ratio2 = 300f / h;

            // combine suggestion and smallest box together, and compute new crop window
            cropWindow.left = Math.min(cropWindow.left, (int) (enlargedBox.left / ratio));
            // The crop window only grows: each side moves outward just far enough to include the
            // padded face union.
            cropWindow.right = Math.max(cropWindow.right, (int) (enlargedBox.right / ratio));
            cropWindow.top = Math.min(cropWindow.top, (int) (enlargedBox.top / ratio2));
            cropWindow.bottom = Math.max(cropWindow.bottom, (int) (enlargedBox.bottom / ratio2));
            float ar = (float) w / h;
            // The widened window is passed on with the full image's width-over-height ratio and
            // size.
            CropCalculator.fixAspectRatio(cropWindow, ar, w, h);
            // to becomes the crop window's center, mapped back into the frame.
            suggestion.to = new PointF((cropWindow.right + cropWindow.left) / 2 * ratio, (cropWindow.bottom + cropWindow.top) / 2 * ratio2);
        }

        // the new to suggestion is lower, adjust a little
        if (suggestion.to != null && suggestion.to.y > 150) {
            // Runs whenever the subject point is below the center line (y above 150), with or
            // without faces. oldSuggestion keeps the point as it was before this step.
            PointF oldSuggestion = suggestion.to;

            boolean existsSky = false;
            boolean existsPerson = false;
            // objectResults is iterated without a null check, so this step needs a list, which may
            // be empty.
            for (ObjectResult objectResult : objectResults) {
                if (objectResult.label.equals("sky")) {
                    existsSky = true;
                } else if (objectResult.label.equals("person")) {
                    existsPerson = true;
                }
            }
            // When sky is present, the point is pulled fully up to the center line.
            if (existsSky) {
                suggestion.to = new PointF(oldSuggestion.x, 150);
            }
            boolean allFacesSmall = true;
            if (faceDetecteds != null) {
                for (FaceDetected face : faceDetecteds) {
                    // A face counts as large above 9000, e.g. 95 by 95 = 9025. With no faces,
                    // allFacesSmall stays true.
                    if (!(area(face.rect) > 9000)) continue;

                    allFacesSmall = false;
                    break;
                }
            }
            // When there is a person box or any face, and no face is large, the point is also
            // pulled to y 150.
            if (existsPerson || faceDetecteds != null && !faceDetecteds.isEmpty()) {
                if (allFacesSmall) {
                    suggestion.to = new PointF(oldSuggestion.x, 150);
                }
            }

            // If neither rule fired, to is still the same object, and its offset below center is
            // cut to 40%, e.g. y 200 becomes 170.
            if (suggestion.to.equals(oldSuggestion)) {
                suggestion.to = new PointF(oldSuggestion.x, (oldSuggestion.y - 150) * 0.4f + 150);
            }
            float ratio2 = 300f / scaledHeight;
            // The frame move is converted to pixels and added to both edges, so the window height
            // does not change, e.g. scaledHeight 600 gives ratio2 0.5, and moving from 200 to 170
            // gives deltaY -60.
            int deltaY = (int) ((suggestion.to.y - oldSuggestion.y) / ratio2);
            cropWindow.top += deltaY;
            cropWindow.bottom += deltaY;
        }

        return suggestion;
    }

    // smooth the oscillatory suggestion, returns a stable suggestion
    private static SuggestionItem smoothSuggestion(SuggestionItem suggestion, boolean mSmooth) {
        // Holds back a hint until it is steady. It stores from and to points in the static queues
        // and, once five consistent samples are stored, reports their averages. Until then it
        // returns a new item with direction noSuggestion and no points. With smoothing off, the
        // input is returned as is.
        if (!mSmooth) return suggestion;

        if (suggestion.from == null || suggestion.to == null) {
            // An item without from or to passes straight through. Three such calls in a row, with
            // no complete item between them, empty the histories.
            if (++skipCounter == 3) {
                fromHistory.clear();
                toHistory.clear();
                skipCounter = 0;
            }
            return suggestion;
        } else {
            skipCounter = 0;
        }

        SuggestionItem smoothed = new SuggestionItem();
        smoothed.direction = noSuggestion;
        // The first sample after a reset only seeds the history.
        if (fromHistory.size() == 0) {
            fromHistory.add(suggestion.from);
            toHistory.add(suggestion.to);
            return smoothed;
        }

        PointF fromAverage = averagePoint(fromHistory);
        PointF toAverage = averagePoint(toHistory);
        double fromMovement = distance(fromAverage, suggestion.from);
        double toMovement = distance(toAverage, suggestion.to);
        // A jump of more than 30 from either running average restarts the history with this sample
        // alone, e.g. a subject moving from around (150,150) to (150,190).
        if (fromMovement > 30 || toMovement > 30) {
            fromHistory.clear();
            toHistory.clear();
            fromHistory.add(suggestion.from);
            toHistory.add(suggestion.to);
            return smoothed;
        }

        fromHistory.add(suggestion.from);
        toHistory.add(suggestion.to);
        // From the fifth sample on, from and to are the averages of all five, direction is taken
        // between the averages of the four earlier samples, and the oldest sample is dropped,
        // leaving four. Other fields such as isObjectDetRule stay as a new SuggestionItem has
        // them.
        if (fromHistory.size() >= 5) {
            smoothed.from = averagePoint(fromHistory);
            smoothed.to = averagePoint(toHistory);
            smoothed.direction = directionBetween(fromAverage, toAverage);
            smoothed.angle = suggestion.angle;
            smoothed.suggestionRuleStr = suggestion.suggestionRuleStr;
            fromHistory.poll();
            toHistory.poll();
        }

        return smoothed;
    }

    /**
     * Entry point for one image. Rules are tried in a fixed order and the first that applies
     * returns: face or person rules (not smoothed), saliency center, vanishing points, one
     * dominant line, person cut checks, then single- or multi-object rules. Every return after the
     * face/person step goes through smoothSuggestion, so with mSmooth on the result depends on
     * earlier calls. lineDetectResult must be non-null, and its vanishing points and line list are
     * modified in place.
     */
    public static SuggestionItem computeSuggestion(List<ObjectResult> objectResults, LineDetectResult lineDetectResult,
                                                   List<FaceDetected> faceDetecteds, boolean isFaceDetected, float rotation,
                                                   double rotationRatio, float salientRegionRatio, boolean mSmooth, float faceTopRatio,
                                                   float faceBottomRatio) {
        // filterObjectsByCategory rewrites animal labels to "animal" on the caller's objects, so
        // objectResults used later carries those labels.
        List<ObjectResult> filteredResults = filterObjectsByCategory(objectResults);
        // salientRegionRatio serves as the height-over-width factor for person boxes.
        SuggestionItem suggestion = faceOrPersonSuggestion(faceDetecteds, filteredResults, salientRegionRatio, isFaceDetected, faceTopRatio,
                faceBottomRatio);
        // isObjectDetRule marks a face or person hint, and such a hint is returned below without
        // smoothing.
        if (suggestion.direction == noSuggestion) {
            suggestion.isObjectDetRule = false;
        } else {
            suggestion.isObjectDetRule = true;
        }
        // Smoothing is off here, so the rotation item does not touch the shared history. Only its
        // angle is kept, and 0 means the tilt is within tolerance.
        SuggestionItem rotateSuggestion = rotationSuggestion(rotation, rotationRatio, false);
        if (rotateSuggestion != null) {
            suggestion.angle = rotateSuggestion.angle;
        } else {
            suggestion.angle = 0f;
        }
        if (suggestion.isObjectDetRule) {
            return suggestion;
        }

        // no objectDet result
        // if saliency center is not at the border, move it to the nearest thirds point or center of the image
        if (filteredResults == null || filteredResults.isEmpty()) {
            // With no priority objects, the saliency center is the area-weighted centroid of the
            // raw objects in 0..1 units. When there is none, the line detector's saliency center
            // is used instead. The (-1,-1) that weightedCentroid returns for widely spread objects
            // fails the range test below.
            PointF saliencyCenter = weightedCentroid(objectResults);
            if (saliencyCenter == null) {
                saliencyCenter = lineDetectResult.saliencyCenter;
            }

            // Only a point inside the middle 60% on both axes (0.2 up to 0.8) is used, and this
            // branch also requires objectResults to be non-null.
            if (objectResults != null && saliencyCenter.x >= 0.2 && saliencyCenter.x < 0.8
                    && saliencyCenter.y >= 0.2 && saliencyCenter.y < 0.8) {

                int size = imageSize;
                PointF center = new PointF(size / 2, size / 2);
                // Scaled into the frame, e.g. (0.3,0.6) becomes (90,180). That point is 67 from
                // the center, so centerOrCornerSuggestion picks the corner (100,200).
                saliencyCenter = new PointF(saliencyCenter.x * imageSize, saliencyCenter.y * imageSize);
                suggestion = centerOrCornerSuggestion(saliencyCenter);
                // Limits how far below its goal the subject may sit: when to is more than 30 below
                // from, from moves to 30 above to, e.g. from (150,100) and to (160,150) become
                // from (150,120). The same limit is applied in the vanishing-point rules below.
                if (suggestion.to.y - suggestion.from.y > 30) {
                    suggestion.from = new PointF(suggestion.from.x, suggestion.to.y - 30);
                }
                suggestion.suggestionRuleStr = "Saliency Emphasis - move the center of saliency region to the nearest thirds point or center of the image.";
                return smoothSuggestion(suggestion, mSmooth);
            }
        }


        // no face or person, and vanishing point exists in the metadata
        PointF[] vanishingPoints = lineDetectResult.vanishingPoints;
        // Each line entry is read as index 0 a position, index 1 an angle in degrees, and index 2
        // a value that must reach 180 for the line to count.
        List<Integer[]> lineAngles = lineDetectResult.lines;
        // Runs only without priority objects, and needs at least one vanishing point because
        // vanishingPoints[0] is read unconditionally.
        if ((filteredResults == null || filteredResults.isEmpty()) && vanishingPoints != null) {
            for (PointF vanishingPoint : vanishingPoints) {
                // Points are rescaled in place from detector pixels to the frame, so the array
                // inside lineDetectResult stays rescaled, e.g. x 320 with width 640 becomes 150.
                vanishingPoint.x = vanishingPoint.x / lineDetectResult.width * imageSize;
                vanishingPoint.y = vanishingPoint.y / lineDetectResult.height * imageSize;
            }
            // 1 vanishing point
            PointF vp1 = vanishingPoints[0];
            // First vanishing point inside the inner square 50..250 on both axes: aim it at the
            // center or a thirds intersection.
            if (vp1.x >= 50 && vp1.x < imageSize - 50 && vp1.y >= 50 && vp1.y < imageSize - 50) {
                suggestion = centerOrCornerSuggestion(vp1);
                suggestion.suggestionRuleStr = "Rule of Vanishing Point - move the vanishing point to the nearest thirds point or center of the image.";
                if (suggestion.to.y - suggestion.from.y > 30) {
                    suggestion.from = new PointF(suggestion.from.x, suggestion.to.y - 30);
                }
                return smoothSuggestion(suggestion, mSmooth);
            }

            // 2 vanishing points
            if (vanishingPoints.length == 2) {
                PointF vp2 = vanishingPoints[1];
                // Two points at similar heights (within 50) and at least 300 apart horizontally.
                // Their midpoint must lie within x 100..200 and y 40..250, and only its height is
                // aligned to 100, 150 or 200.
                if (Math.abs(vp1.y - vp2.y) <= 50 && Math.abs(vp1.x - vp2.x) >= 300) {
                    float middleX = (vp1.x + vp2.x) / 2;
                    float middleY = (vp1.y + vp2.y) / 2;
                    if (middleX >= 100 && middleX <= 200 && middleY >= 40 && middleY <= 250) {
                        suggestion = verticalThirdsSuggestion(new PointF(middleX, middleY));
                        suggestion.suggestionRuleStr = "Rule of Vanishing Point - move the middle of two vanishing points vertically to the nearest thirds line or center line.";
                        if (suggestion.to.y - suggestion.from.y > 30) {
                            suggestion.from = new PointF(suggestion.from.x, suggestion.to.y - 30);
                        }
                        return smoothSuggestion(suggestion, mSmooth);
                    }
                }
            }

            // vp is at or beyond the left or right edge, but inside top and bottom
            if (vp1.x >= -150 && vp1.x < imageSize + 150 && vp1.y >= 50 && vp1.y < imageSize - 50) {
                // Point up to 150 beyond either side of the frame but vertically within 50..250:
                // align its height to the nearest horizontal line.
                suggestion = verticalThirdsSuggestion(vp1);
                suggestion.suggestionRuleStr = "Rule of Vanishing Point - move the vanishing point (at edge or outside) vertically to the nearest thirds line or center line.";
                if (suggestion.to.y - suggestion.from.y > 30) {
                    suggestion.from = new PointF(suggestion.from.x, suggestion.to.y - 30);
                }
                return smoothSuggestion(suggestion, mSmooth);
            }

            // vp is at or beyond the top or bottom edge, but inside left and right
            if (vp1.x >= 50 && vp1.x < imageSize - 50 && vp1.y >= -150 && vp1.y < imageSize + 150) {
                // Point up to 150 above or below the frame but horizontally within 50..250: align
                // its x to the nearest vertical line. This rule has no 30-unit limit.
                suggestion = horizontalThirdsSuggestion(vp1);
                suggestion.suggestionRuleStr = "Rule of Vanishing Point - move the vanishing point (at edge or outside) horizontally to the nearest thirds line or center line.";
                return smoothSuggestion(suggestion, mSmooth);
            }
        }

        // no potential vp or outside splited areas, try adjusting with vertical/horizontal composition
        // ignore small lines
        for (int i = lineAngles.size() - 1; i >= 0; i--) {
            // Walking backwards lets remove(i) run without skipping the next entry. Entries whose
            // index-2 value is under 180 are dropped from lineDetectResult's own list.
            if (lineAngles.get(i)[2] < 180) {
                lineAngles.remove(i);
            }
        }
        if (lineAngles.size() > 0) {
            int position = 0;
            int minAngle = 181;
            int angleAtMinAngle = 0;
            for (int i = 0; i < lineAngles.size(); i++) {
                int angle = lineAngles.get(i)[1];
                // angleDiff is how far the angle is from the nearest axis for angles 0..180, e.g.
                // 87 gives min(87, 3, 93) = 3 and 178 gives 2. The line nearest an axis wins, ties
                // keep the earlier line, and the starting value 181 is above any diff.
                int angleDiff = Math.min(Math.min(angle, Math.abs(angle - 90)), 180 - angle);
                if (angleDiff < minAngle) {
                    minAngle = angleDiff;
                    angleAtMinAngle = angle;
                    position = lineAngles.get(i)[0];
                }
            }

            // only 1 line as the dominant line, and no objects are detected
            if ((filteredResults == null || filteredResults.isEmpty())
                    && lineAngles.size() == 1) {
                // near-vertical or near-horizontal line
                if (minAngle <= 2) {
                    // Angles near 0 or 180 are treated as vertical lines and angles near 90 as
                    // horizontal. Angles above 90 are wrapped to negative first, e.g. 179 becomes
                    // -1.
                    boolean isVerticalLine = Math.abs(angleAtMinAngle > 90 ? angleAtMinAngle - 180 : angleAtMinAngle)
                            < Math.abs(angleAtMinAngle - 90);
                    // For a horizontal line the position is measured from the image's vertical
                    // center, e.g. position -100 with height 600 gives 200/600*300 = 100, the
                    // upper thirds line.
                    int projectedPosition = (int) ((position + lineDetectResult.height / 2d) / lineDetectResult.height * imageSize);
                    if (isVerticalLine) {
                        int angle = angleAtMinAngle;
                        // For a vertical line the position is measured from the horizontal center,
                        // with the sign flipped when the angle is 90 or more, e.g. angle 1,
                        // position 200 and width 800 give 600, then 225.
                        projectedPosition = angle < 90 ? position + lineDetectResult.width / 2 : -position + lineDetectResult.width / 2;
                        projectedPosition = (int) (projectedPosition * 1d / lineDetectResult.width * imageSize);
                    }

                    // A line projected within 40 of either edge (outside 40..259) gets no line
                    // rule.
                    if (!(projectedPosition < 40) && !(projectedPosition >= 260)) {
                        if (isVerticalLine) {
                            // A vertical line is shifted sideways to x 100, 150 or 200, and a
                            // horizontal one up or down to y 100, 150 or 200.
                            suggestion = horizontalThirdsSuggestion(new PointF(projectedPosition, 150));
                        } else {
                            suggestion = verticalThirdsSuggestion(new PointF(150, projectedPosition));
                        }
                        suggestion.suggestionRuleStr = "Vertical/Horizontal Dominant Line - move the major line to thirds line, or to center for symmetry.";
                        return smoothSuggestion(suggestion, mSmooth);
                    }
                } else {
                    // Diagonal angle in the line detector's convention: 90 minus the image
                    // diagonal's angle, truncated to whole degrees. For width 400 and height 300,
                    // atan2 gives 36.87, which truncates to 36, so the result is 54, and the
                    // mirrored diagonal is 126.
                    int standardDiagonalAngle = 90 - (int) (Math.atan2(lineDetectResult.height, lineDetectResult.width)
                            / Math.PI * 180);
                    if (Math.abs(angleAtMinAngle - standardDiagonalAngle) <= 5
                            || Math.abs(angleAtMinAngle - (180 - standardDiagonalAngle)) <= 5) {
                        // The position is projected onto the diagonal and scaled to the frame,
                        // e.g. position 40 at 54 degrees gives 40/cos 54° ≈ 68.05, halved to
                        // 34.02, then 34.02/400*300 ≈ 25.5. to is then (175.5,175.5), or
                        // (124.5,175.5) for the mirrored diagonal.
                        double offset = position / Math.cos(standardDiagonalAngle / 180d * Math.PI);
                        offset = offset / 2 / lineDetectResult.width * imageSize;

                        if (Math.abs(angleAtMinAngle - standardDiagonalAngle) <= 5) {
                            suggestion.to = new PointF((float) (offset + 150), (float) (offset + 150));
                        } else {
                            suggestion.to = new PointF((float) (-offset + 150), (float) (offset + 150));
                        }
                        suggestion.from = new PointF(150, 150);
                        suggestion.direction = directionBetween(suggestion.from, suggestion.to);
                        suggestion.suggestionRuleStr = "Diagonal Dominant Line - move the dominant line to diagonal of the image.";
                        return smoothSuggestion(suggestion, mSmooth);
                    }
                }

            }
        }

        // single object or multiple objects detected
        if (filteredResults != null && !filteredResults.isEmpty()) {
            // Defaults when objects exist: stay, with from and to at the center. These are
            // returned, smoothed, if no rule below changes them.
            suggestion.direction = stay;
            suggestion.from = new PointF(150, 150);
            suggestion.to = new PointF(150, 150);
            int size = imageSize;
            PointF center = new PointF(size / 2, size / 2);

            // person
            if (filteredResults.get(0).label.equals("person")) {
                // filteredResults holds one category, so a person first means all are persons. Any
                // box within 15 of the top asks to move up 25. A full body at the bottom edge
                // (height over width times factor in 2.8..3.4, bottom over 290, top over 25) asks
                // to move down 20.
                for (ObjectResult objectResult : filteredResults) {
                    RectF objectBox = objectResult.box;
                    // up
                    if (objectBox.top < 15) {
                        suggestion.direction = up;
                        suggestion.from = new PointF(150, 150);
                        suggestion.to = new PointF(150, 125);
                        suggestion.suggestionRuleStr = "Avoid Amputation - do not amputate head.";
                        return smoothSuggestion(suggestion, mSmooth);
                    }
                    double vertRatio = aspectRatio(objectBox);

                    // person full body with feet at the bottom edge
                    if (vertRatio * salientRegionRatio > 2.8 && aspectRatio(objectBox) * salientRegionRatio < 3.4
                            && objectBox.bottom > 290 && objectBox.top > 25) {
                        suggestion.direction = down;
                        suggestion.from = new PointF(150, 150);
                        suggestion.to = new PointF(150, 170);
                        suggestion.suggestionRuleStr = "Avoid Amputation - do not amputate feet.";
                        return smoothSuggestion(suggestion, mSmooth);
                    }
                }
            }

            Set<String> dislikedLabels = new HashSet<>(Arrays.asList("sky", "landscape", "ground", "wall",
                    "dining table", "table-tennis table"));
            // A single object goes through objectRuleSuggestion, with the stay-at-center defaults
            // as its incoming values.
            if (filteredResults.size() == 1) {
                suggestion = objectRuleSuggestion(filteredResults.get(0), suggestion, false, salientRegionRatio);
            } else {
                // area-weighted centroid of the objects
                float centroidX = 0;
                float centroidY = 0;
                float totalArea = 0;
                // Area-weighted centroid of the boxes, skipping labels in dislikedLabels, e.g.
                // areas 100 at x 100 and 300 at x 200 give (100·100 + 300·200)/400 = 175.
                for (ObjectResult objectResult : filteredResults) {
                    if (dislikedLabels.contains(objectResult.label)) {
                        continue;
                    }
                    RectF objectBox = objectResult.box;
                    double objectArea = area(objectBox);
                    totalArea += objectArea;
                    centroidX += objectBox.centerX() * objectArea;
                    centroidY += objectBox.centerY() * objectArea;
                }
                // Zero sums mean no box contributed, so the stay default is returned before
                // dividing by totalArea.
                if (centroidX == 0 && centroidY == 0) {
                    return smoothSuggestion(suggestion, mSmooth);
                }
                float weightedX = centroidX / totalArea;
                float weightedY = centroidY / totalArea;
                // direction changes only when the centroid is more than 25 from the center, but
                // from and to are set either way.
                if (distance(new PointF(weightedX, weightedY), center) > 25) {
                    suggestion.direction = directionBetween(center, new PointF(weightedX, weightedY));
                }
                suggestion.from = center;
                suggestion.to = new PointF(weightedX, weightedY);
                suggestion.suggestionRuleStr = "Balancing Elements - move the centroid of multiple objects to the center of image.";
            }

            return smoothSuggestion(suggestion, mSmooth);
        }
        // Reached with no priority objects and no rule applied. The face/person item, with
        // direction noSuggestion and the rotation angle, goes through smoothing, where a missing
        // from or to counts toward the history reset.
        return smoothSuggestion(suggestion, mSmooth);
    }

    /**
     * Face and person rules, tried before all others. One face larger than 20 by 20 goes to
     * singleFaceSuggestion. With at most one face, person boxes are checked for head and feet cuts
     * and then placed as one or several persons. Two or more faces are placed as a group. Returns
     * direction noSuggestion when nothing applies. objectResults must be non-null, and several
     * branches write into the first face or object box.
     */
    public static SuggestionItem faceOrPersonSuggestion(List<FaceDetected> faceDetecteds,
                                                        List<ObjectResult> objectResults,
                                                        float heightWidthRatioFactor,
                                                        boolean isFaceDetected, float faceTopRatio,
                                                        float faceBottomRatio) {
        SuggestionItem suggestion = new SuggestionItem();
        suggestion.direction = noSuggestion;

        // The face area must exceed 400, e.g. 21 by 20 = 420; a smaller single face falls through
        // to the person rules.
        if (faceDetecteds != null && faceDetecteds.size() == 1 && area(faceDetecteds.get(0).rect) > 20 * 20) {
            return singleFaceSuggestion(faceDetecteds, isFaceDetected, faceTopRatio, faceBottomRatio);
        }

        // When the lowest person edge lies between 0 and 255, the goal y is moved down by its gap
        // to 255, e.g. bottom 230 adds 25.
        float bottomRatioLine = 255;
        float personBottomY = 0;
        if (!objectResults.isEmpty() && objectResults.get(0).label.equals("person")) {
            for (ObjectResult objectResult : objectResults) {
                personBottomY = Math.max(personBottomY, objectResult.box.bottom);
            }
        }

        // Covers the cases of no faces and of a single face too small for the face rule.
        if (faceDetecteds == null || faceDetecteds.size() <= 1) {
            if (!objectResults.isEmpty() && objectResults.get(0).label.equals("person")) {
                for (ObjectResult objectResult : objectResults) {
                    RectF objectBox = objectResult.box;
                    // sizeByWidth is height over width times the caller's factor: above 0.8 counts
                    // for the head test and 2.8..3.4 for the full-body test.
                    double sizeByWidth = aspectRatio(objectBox) * heightWidthRatioFactor;
                    // person upper body
                    if (objectBox.top < 15 && sizeByWidth > 0.8) {
                        // Head cut: the box is within 15 of the top, and there is either no face
                        // or the first face's top is above 75. The hint moves the view up 25. If a
                        // lower face blocks this, the loop moves to the next box without trying
                        // the full-body test for this one.
                        if (faceDetecteds == null || faceDetecteds.isEmpty() || faceDetecteds.get(0).rect.top < 75) {
                            suggestion.direction = up;
                            suggestion.from = new PointF(150, 150);
                            suggestion.to = new PointF(150, 125);
                            suggestion.suggestionRuleStr = "Avoid Amputation - do not amputate head.";
                            return suggestion;
                        }
                    // person full body
                    } else if (sizeByWidth > 2.8 && sizeByWidth < 3.4) {
                        // Full body: when the feet are within 10 of the bottom and the top is
                        // clear, the target y is 20 plus 150 minus the bottom margin, e.g. bottom
                        // 295 gives margin 5 and to (150,165). This box ends the search either
                        // way, returning noSuggestion if the feet test fails.
                        int space = 20;
                        int size = imageSize;
                        if (objectBox.bottom > 290 && objectBox.top > 25) { // feet visible
                            int bottomMargin = size - (int) objectBox.bottom;
                            suggestion.direction = down;
                            suggestion.from = new PointF(150, 150);
                            suggestion.to = new PointF(150, space - bottomMargin + 150);
                            suggestion.suggestionRuleStr = "Avoid Amputation - do not amputate feet.";
                        }
                        return suggestion;
                    }
                }
                // single person, with type found
                if (objectResults.size() == 1) {
                    // A single tall person (sizeByWidth over 2.8) is aligned by x to 100, 150 or
                    // 200 at the shifted goal height, using the box center as the subject.
                    RectF rect = objectResults.get(0).box;
                    double sizeByWidth = aspectRatio(rect) * heightWidthRatioFactor;
                    if (sizeByWidth > 2.8) {
                        float y = rect.centerY();
                        if (personBottomY > 0 && personBottomY < 255) {
                            y = y + bottomRatioLine - personBottomY;
                        }
                        suggestion = thirdsLineSuggestion(new PointF(rect.centerX(), rect.centerY()), y);
                        suggestion.suggestionRuleStr = "Person Rule - move the portrait to nearest thirds-line or center-line of the image.";
                    }
                }
                // multiple person, with type found
                if (objectResults.size() > 1) {
                    // Union of all person boxes, written into the first object's own box.
                    RectF rect = objectResults.get(0).box;
                    for (ObjectResult objectResult : objectResults) {
                        RectF objectBox = objectResult.box;
                        rect.left = Math.min(rect.left, objectBox.left);
                        rect.top = Math.min(rect.top, objectBox.top);
                        rect.right = Math.max(rect.right, objectBox.right);
                        rect.bottom = Math.max(rect.bottom, objectBox.bottom);
                    }
                    final int TOP_MARGIN = 25;
                    final int BOTTOM_MARGIN = 15;
                    // The goal y is the union's center clamped so the union keeps 25 above and 15
                    // below, e.g. height 100 limits y to 75..235. It is then shifted by the bottom
                    // rule, and x always aims at 150.
                    float y = Math.max(Math.min(imageSize - BOTTOM_MARGIN - rect.height() * 0.5f,
                            rect.centerY()), TOP_MARGIN + rect.height() * 0.5f);
                    if (personBottomY > 0 && personBottomY < 255) {
                        y = y + bottomRatioLine - personBottomY;
                    }
                    suggestion.from = new PointF(150, y);
                    suggestion.to = new PointF(rect.centerX(), rect.centerY());
                    suggestion.direction = directionBetween(suggestion.from, suggestion.to);
                    suggestion.suggestionRuleStr = "Multiple Persons Rule - move multiple persons to center of the image in X direction, and make sure the position in Y direction is not too low or too high.";
                }

                return suggestion;
            }
            return suggestion;
        }

        // multiple faces
        RectF rect = faceDetecteds.get(0).rect;
        // Two or more faces: union of their boxes, written into the first face's rect.
        for (FaceDetected faceDetected : faceDetecteds) {
            RectF faceBox = faceDetected.rect;
            rect.left = Math.min(rect.left, faceBox.left);
            rect.top = Math.min(rect.top, faceBox.top);
            rect.right = Math.max(rect.right, faceBox.right);
            rect.bottom = Math.max(rect.bottom, faceBox.bottom);
        }
        final int TOP_MARGIN = 50;
        final int BOTTOM_MARGIN = 150;
        // The goal y is the union center capped at 150 but kept at least h/2 + min(50, h/2), e.g.
        // height 60 and center 40 give 60. The bottom shift is also capped at 150.
        float y = Math.max(Math.min(BOTTOM_MARGIN, rect.centerY()), rect.height() * 0.5f + Math.min(TOP_MARGIN, rect.height() * 0.5f));
        if (personBottomY > 0 && personBottomY < 255) {
            y = Math.min(BOTTOM_MARGIN, y + bottomRatioLine - personBottomY);
        }
        suggestion.from = new PointF(150, y);
        suggestion.to = new PointF(rect.centerX(), rect.centerY());
        suggestion.direction = directionBetween(suggestion.from, suggestion.to);
        suggestion.suggestionRuleStr = "Multiple Faces Rule - move multiple faces to center of the image in X direction, and make sure the faces are not too low or high in Y direction.";
        return suggestion;
    }

    // single face detected
    public static SuggestionItem singleFaceSuggestion(List<FaceDetected> faceDetecteds, boolean isFaceDetected,
                                                      float faceTopRatio, float faceBottomRatio) {
        // Places one face. Faces smaller than, or posed differently from, the largest are pruned
        // first. A face centered outside the allowed band gets noSuggestion, and a face near a
        // side edge goes to the nearer side thirds line. Otherwise the face center, or one eye for
        // a large turned face, is aligned. The face rect in the list is clamped to the frame in
        // place.
        SuggestionItem suggestion = new SuggestionItem();
        suggestion.direction = noSuggestion;
        suggestion.suggestionRuleStr = "Face Rule - no face or more than one face detected.";
        // pruneFaces edits the caller's list, and if more than one face remains no hint is made.
        pruneFaces(faceDetecteds, 0.4, 0.8, 0.1);
        if (faceDetecteds == null || faceDetecteds.isEmpty() || faceDetecteds.size() > 1) {
            return suggestion;
        }
        // A face center above faceTopRatio·300, or below 300 minus faceBottomRatio·300, gets no
        // hint.
        if (isFaceOutOfWindow(faceDetecteds.get(0), faceTopRatio, faceBottomRatio)) {
            suggestion.suggestionRuleStr = "Face Rule - face is out of window";
            return suggestion;
        }

        // Threshold on noseOffsetRatio for calling a face turned. The stricter 0.07 applies when
        // isFaceDetected is set, so smaller turns count.
        float eyeDistanceFactor = 0.1f;
        if (isFaceDetected) {
            eyeDistanceFactor = 0.07f;
        }
        FaceDetected face = faceDetecteds.get(0);
        RectF faceBox = face.rect;
        faceBox.left = Math.max(0, faceBox.left);
        faceBox.top = Math.max(0, faceBox.top);
        faceBox.right = Math.min(imageSize, faceBox.right);
        faceBox.bottom = Math.min(imageSize, faceBox.bottom);
        PointF faceCenter = new PointF(faceBox.centerX(), faceBox.centerY());
        int size = imageSize;
        // Share of the frame the clamped face covers, e.g. 60 by 60 gives 3600/90000 = 0.04.
        double faceRelativeSize = area(faceBox) / (size * size);
        boolean isreverseSideFace = false;
        // A face of at most 1% of the frame (900, e.g. 30 by 30), or with nose.x or leftFace.x
        // equal to 0, stays frontal. Otherwise an offset below -factor marks it reverse side and
        // one above +factor marks it turned the other way.
        boolean isFrontFace = true;
        // small face, or nose / face edge not located: treat as frontal
        if (!(faceRelativeSize > 0.01) || face.nose.x == 0 || face.leftFace.x == 0) {

        }
        // nose left of the face middle: left-facing face
        else if ((noseOffsetRatio(face) < -(eyeDistanceFactor))) {
            isreverseSideFace = true;
            isFrontFace = false;
        }
        // nose right of the face middle: right-facing face
        else if ((noseOffsetRatio(face) > eyeDistanceFactor)) {
            isFrontFace = false;
        }
        // Goal height for the face: its center capped at 150 but at least h/2 + min(50, h/2), e.g.
        // a 40-high face centered at 20 gets 40.
        float y = Math.max(Math.min(150, faceBox.centerY()), faceBox.height() * 0.5f + Math.min(50, faceBox.height() * 0.5f));
        // Regardless of pose, a face box within 25 of the left or right edge is aimed at the
        // nearer side thirds line at that height.
        if (faceBox.left < 25) {
            suggestion.from = new PointF(100, y);
            suggestion.to = faceCenter;
            suggestion.direction = directionBetween(suggestion.from, suggestion.to);
            suggestion.suggestionRuleStr = "Face Rule (use face box) - if face box is too close to left edge, move the face to left 1/3 line in X direction.";
            return suggestion;
        } else if (faceBox.right > 275) {
            suggestion.from = new PointF(200, y);
            suggestion.to = faceCenter;
            suggestion.direction = directionBetween(suggestion.from, suggestion.to);
            suggestion.suggestionRuleStr = "Face Rule (use face box) - if face box is too close to right edge, move the face to right 1/3 line in X direction.";
            return suggestion;
        }
        float eyeHeight = (face.leftEye.y + face.rightEye.y) / 2;
        PointF eyeCenter = new PointF((face.leftEye.x + face.rightEye.x) / 2, (face.leftEye.y + face.rightEye.y) / 2);
        boolean isEyeDistanceBig = false;
        // For a turned face over 12% of the frame (10800, e.g. 104 by 104), eye height is set to
        // 110 above 110, to 90 below 90, and otherwise to 100.
        if (!isFrontFace && faceRelativeSize > 0.12) {
            isEyeDistanceBig = true;
            if (eyeHeight > 110) {
                eyeHeight = 110;
            }
            else if (eyeHeight < 90) {
                eyeHeight = 90;
            }
            else {
                eyeHeight = 100;
            }
        }
        // isEyeDistanceBig is set only in the block above, so this branch covers every case except
        // a turned face over 12%; exactly 12% also lands here.
        if (faceRelativeSize < 0.12 || isFrontFace || !isEyeDistanceBig) {
            suggestion = clampedHorizontalSuggestion(faceCenter, y);
            suggestion.suggestionRuleStr = "Face Rule (use face center) - small face or frontal face: move face to thirds line or center line in X direction.";
        } else {
            // Reverse-side face: aim the right eye at x 200 when it is right of center, else at
            // 150. The other turn aims the left eye at 100 when it is left of center, else at 150,
            // both at the set eye height.
            if (isreverseSideFace) {
                if (face.rightEye.x > 150) {
                    suggestion.from = new PointF(200, eyeHeight);
                    suggestion.to = face.rightEye;
                    suggestion.direction = directionBetween(suggestion.from, suggestion.to);
                    suggestion.suggestionRuleStr = "Face Rule (use eye location) - left-facing face: move right eye to near 1/3 point on the right-upper region.";
                } else {
                    suggestion.from = new PointF(150, eyeHeight);
                    suggestion.to = face.rightEye;
                    suggestion.direction = directionBetween(suggestion.from, suggestion.to);
                    suggestion.suggestionRuleStr = "Face Rule (use eye location) -  left-facing face: move right eye to X = 1/2 and Y = near upper 1/3.";
                }
            } else {
                if (face.leftEye.x < 150) {
                    suggestion.from = new PointF(100, eyeHeight);
                    suggestion.to = face.leftEye;
                    suggestion.direction = directionBetween(suggestion.from, suggestion.to);
                    suggestion.suggestionRuleStr = "Face Rule (use eye location) - right-facing face: move left eye to near 1/3 point on the left-upper region.";
                } else {
                    suggestion.from = new PointF(150, eyeHeight);
                    suggestion.to = face.leftEye;
                    suggestion.direction = directionBetween(suggestion.from, suggestion.to);
                    suggestion.suggestionRuleStr = "Face Rule (use eye location) - right-facing face: move left eye to to X = 1/2 and Y = near upper 1/3.";
                }
            }
        }

        return suggestion;
    }

    /**
     * Keeps only objects of the most important category that has at least one box over 4% of the
     * frame (3600, e.g. 60 by 60), in the order person, animal, food, building. Every object with
     * that label is kept, whatever its size, in input order. Returns an empty list when no
     * category qualifies, including for null or empty input.
     */
    public static List<ObjectResult> filterObjectsByCategory(List<ObjectResult> objectResults) {
        List<ObjectResult> filteredResults = new ArrayList<>();
        if (objectResults == null || objectResults.size() == 0) return new ArrayList<>();

        Map<String, Integer> priorityObjects = new HashMap<>();
        priorityObjects.put("person", 1);
        priorityObjects.put("animal", 2);
        priorityObjects.put("food", 3);
        priorityObjects.put("building", 4);

        Set<String> animals = new HashSet<>(Arrays.asList("bird", "cat", "cow", "dog", "horse", "sheep"));

        int size = imageSize;
        float fixedSize = size * size;
        // 7 is above every priority, so still having 7 means nothing qualified. E.g. a 50 by 50
        // person (2500) and an 80 by 80 dog (6400) give 2, and the dog plus any other animals are
        // returned.
        int maxPriority = 7;
        for (ObjectResult objectResult : objectResults) {
            // The label is rewritten on the caller's ObjectResult, so the new label persists after
            // this call.
            if (animals.contains(objectResult.label)) {
                objectResult.label = "animal";
            }
            String label = objectResult.label;
            RectF objectBox = objectResult.box;
            if (priorityObjects.containsKey(label) && area(objectBox) > fixedSize * 0.04) {
                maxPriority = Math.min(maxPriority, priorityObjects.get(label));
            }
        }
        if (maxPriority <= 4) {
            for (ObjectResult objectResult : objectResults) {
                String label = objectResult.label;
                if (priorityObjects.containsKey(label) && priorityObjects.get(label) == maxPriority) {
                    filteredResults.add(objectResult);
                }
            }
        }
        return filteredResults;
    }

    /**
     * Removes faces in place relative to the largest face: any under threshold1 of its area, and
     * any under threshold2 whose noseOffsetRatio differs from the largest face's by more than
     * skewThreshold. With fractions below 1 the largest face survives. E.g. with 0.4, 0.8, 0.1 and
     * largest area 10000: 3000 goes, 6000 with an offset gap of 0.2 goes, 6000 with a gap of 0.05
     * stays.
     */
    private static void pruneFaces(List<FaceDetected> faceDetecteds, double threshold1, double threshold2, double skewThreshold) {
        if (faceDetecteds == null || faceDetecteds.size() <= 1) return;
        double largestArea = 0;
        int largestIndex = 0;
        for (int i = 0; i < faceDetecteds.size(); i++) {
            double faceArea = area(faceDetecteds.get(i).rect);
            if (faceArea > largestArea) {
                largestArea = faceArea;
                largestIndex = i;
            }
        }
        float largestOffset = noseOffsetRatio(faceDetecteds.get(largestIndex));
        // The backward loop keeps remove(i) from shifting entries not yet visited.
        for (int i = faceDetecteds.size() - 1; i >= 0; i--) {
            FaceDetected face = faceDetecteds.get(i);
            double faceArea = area(face.rect);
            float faceSkew = noseOffsetRatio(face);

            if (faceArea < largestArea * threshold1) {
                faceDetecteds.remove(i);
            } else if (faceArea < largestArea * threshold2 && Math.abs(faceSkew - largestOffset) > skewThreshold) {
                faceDetecteds.remove(i);
            }
        }
    }

    /**
     * E.g. ratios 0.1 and 0.1 accept centers from y 30 to 270.
     */
    private static boolean isFaceOutOfWindow(FaceDetected faceDetected, float faceTopRatio, float faceBottomRatio) {
        int size = imageSize;
        return faceDetected.rect.centerY() < size * faceTopRatio ||
                faceDetected.rect.centerY() > imageSize - size * faceBottomRatio;
    }

    private static double distance(PointF p1, PointF p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Height over width, above 1 for tall boxes; a zero-width box gives infinity or NaN.
     */
    private static double aspectRatio(RectF rect) {
        return rect.height() / rect.width();
    }

    /**
     * Area-weighted center of the objects, skipping ground-like labels, returned in 0..1 units of
     * the frame, or null when nothing contributes. If more than one object remains and their union
     * covers over 60% of the frame (54000), returns (-1,-1), which the 0.2..0.8 test in
     * computeSuggestion rejects. The union is written into the first remaining object's own box.
     */
    public static PointF weightedCentroid(List<ObjectResult> objects) {
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        List<ObjectResult> betterChoices = new ArrayList<>();
        Set<String> exceptions = new HashSet<>(Arrays.asList("sky", "landscape", "ground", "wall",
                "dining table"));
        for (ObjectResult objectResult : objects) {
            if (!exceptions.contains(objectResult.label)) {
                betterChoices.add(objectResult);
            }
        }
        objects = betterChoices;
        float area = 0;
        float centroidX = 0;
        float centroidY = 0;
        for (ObjectResult objectResult : objects) {
            RectF objectBox = objectResult.box;
            double objectArea = area(objectBox);
            area += objectArea;
            centroidX += objectBox.centerX() * objectArea;
            centroidY += objectBox.centerY() * objectArea;
        }
        // Zero sums stop a division by zero area when no box contributes.
        if (centroidX == 0 && centroidY == 0) {
            return null;
        }
        centroidX /= area;
        centroidY /= area;

        if (objects.size() > 1) {
            RectF rect = objects.get(0).box;
            for (ObjectResult objectResult : objects) {
                RectF objectBox = objectResult.box;
                rect.left = Math.min(rect.left, objectBox.left);
                rect.top = Math.min(rect.top, objectBox.top);
                rect.right = Math.max(rect.right, objectBox.right);
                rect.bottom = Math.max(rect.bottom, objectBox.bottom);
            }
            double rectArea = area(rect);
            // area > 60%
            if (rectArea > 0.6 * imageSize * imageSize) {
                return new PointF(-1, -1);
            }
        }

        // E.g. a centroid at (150,60) is returned as (0.5,0.2).
        return new PointF(centroidX / imageSize, centroidY / imageSize);
    }

    // 3 spot points rules
    private static SuggestionItem horizontalThirdsSuggestion(PointF source) {
        // All goals share source.y, so only x decides. The nearest of 100, 150 and 200 wins and
        // ties keep the earlier, e.g. x 125 picks 100. x 180 picks 200, and the direction is
        // sector 4, pointing left.
        float y = source.y;
        PointF[] goals = {
                new PointF(100, y), new PointF(150, y), new PointF(200, y)
        };
        PointF closestSpot = goals[0];
        double closestDistance = 10000;
        for (int i = 0; i < goals.length; i++) {
            PointF goal = goals[i];
            double distance = distance(source, goal);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestSpot = goal;
            }
        }

        SuggestionItem suggestion = new SuggestionItem();
        suggestion.direction = closestDistance < 1 ? stay : directionBetween(closestSpot, source);
        suggestion.from = closestSpot;
        suggestion.to = source;
        return suggestion;
    }

    /**
     * The goal is not always the nearest line: x up to 100 aims at 100, x from 200 aims at 200,
     * and anything between aims at 150, e.g. x 120 is compared with 150. The distance includes the
     * y gap, so a goal height away from the face center also yields a move.
     */
    private static SuggestionItem clampedHorizontalSuggestion(PointF source, float y) {
        PointF projectedPoint = new PointF(150, y);

        if (source.x <= 100) {
            projectedPoint = new PointF(100, y);
        } else if (source.x >= 200) {
            projectedPoint = new PointF(200, y);
        }

        double distance = distance(source, projectedPoint);
        SuggestionItem suggestion = new SuggestionItem();
        // Within 1 the hint is stay; otherwise the direction goes from the chosen line toward the
        // face center.
        suggestion.direction = distance < 1 ? stay : directionBetween(projectedPoint, source);
        suggestion.from = projectedPoint;
        suggestion.to = source;
        return suggestion;
    }

    // 3 spot points rules
    private static SuggestionItem verticalThirdsSuggestion(PointF source) {
        // The same as horizontalThirdsSuggestion on y: goals share source.x, e.g. y 170 picks 150
        // and gives sector 6, pointing down.
        float x = source.x;
        PointF[] goals = {
                new PointF(x, 100), new PointF(x, 150), new PointF(x, 200)
        };
        PointF closestSpot = goals[0];
        double closestDistance = 10000;
        for (int i = 0; i < goals.length; i++) {
            PointF goal = goals[i];
            double distance = distance(source, goal);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestSpot = goal;
            }
        }

        SuggestionItem suggestion = new SuggestionItem();
        suggestion.direction = closestDistance < 1 ? stay : directionBetween(closestSpot, source);
        suggestion.from = closestSpot;
        suggestion.to = source;
        return suggestion;
    }

    // 5 spot points rules
    private static SuggestionItem centerOrCornerSuggestion(PointF source) {
        // The center wins whenever the source is within 50 of it. Only beyond that are the four
        // thirds intersections searched, at 100/200 rather than the 110/190 of fiveSpotSuggestion,
        // and re-checking the center in the loop never replaces it. E.g. (190,110) is 56.6 from
        // the center, so (200,100), at 14.1, is chosen.
        PointF[] goals = {
                new PointF(150, 150), new PointF(100, 100), new PointF(200, 100),
                new PointF(100, 200), new PointF(200, 200)
        };
        PointF closestSpot = goals[0];
        double distance = distance(source, closestSpot);
        if (distance > 50) {
            for (int i = 0; i < goals.length; i++) {
                PointF goal = goals[i];
                double goalDistance = distance(source, goal);
                if (goalDistance < distance) {
                    distance = goalDistance;
                    closestSpot = goal;
                }
            }
        }

        SuggestionItem suggestion = new SuggestionItem();
        // Within 10 of the chosen spot the hint is stay.
        suggestion.direction = distance < 10 ? stay : directionBetween(closestSpot, source);
        suggestion.from = closestSpot;
        suggestion.to = source;
        return suggestion;
    }
}
