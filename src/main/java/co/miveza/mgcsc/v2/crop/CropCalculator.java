/*
 * Builds candidate crop windows for a bitmap from its size and detected rectangles, then thins,
 * ranks and reshapes scored crop lists so that chosen windows contain or avoid given rects. The
 * generators (fullImageCrops, generatePersonCrops, cropsForRects) start from cropForRect or the
 * full frame and use fixAspectRatio and clampToBounds to shape each window. The selectors take a
 * scored list, run it through filterByRatioAndArea, which suppresses overlapping crops, and then
 * keep windows by containment, coverage or score. Many methods change their inputs in place: rect
 * lists are padded and clamped by expandRects, and allCrops loses entries during filtering, so
 * callers should not rely on those lists afterwards. A target aspect ratio applies only when both
 * aspectWidth and aspectHeight are positive; snapToAspectRatios and makeEvenSize then round
 * finished crops to a table ratio and to even dimensions.
 */
package co.miveza.mgcsc.v2.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;

import co.miveza.mgcsc.DetectionConfig;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.v2.Config2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CropCalculator {

    // standard aspect ratios crops are snapped to
    private static double[] aspectRatios = new double[]{1.0, 3.0, 0.75, 0.6, 0.42857142857142855, 1.3333333333333333,
            0.8, 1.6666666666666667, 1.25, 2.3333333333333335, 0.7, 0.5625, 0.5294117647058824, 0.45,
            1.4285714285714286, 0.9375, 1.7777777777777777, 1.8888888888888888, 2.2222222222222223};

    /**
     * return full image crop fitted to the aspect ratio
     *
     * @param width        bitmap width
     * @param height       bitmap height
     * @param aspectWidth  aspect ratio width
     * @param aspectHeight aspect ratio height
     * @return
     */
    public static List<CropWindow> fullImageCrops(int width, int height, int aspectWidth, int aspectHeight) {
        List<CropWindow> crops = new ArrayList<>();

        CropWindow window = new CropWindow(0, 0, width, height, 0.0, 0);
        // When either aspect part is zero or negative the ratio falls back to 1. Example: a
        // 1000x600 image with no aspect gives wanted 1. fixAspectRatio takes its height branch
        // with newHeight = min(600, 1000) = 600, t = 0 and l = (1000-600)/2 = 200, so the window
        // becomes 200..800 x 0..600.
        float wantedRatio = aspectWidth > 0 && aspectHeight > 0 ? aspectWidth * 1f / aspectHeight : 1;

        fixAspectRatio(window, wantedRatio, width, height);

        crops.add(window);
        return crops;
    }

    /**
     * one crop per rect, shrunk stepwise from the initial crop and not intersecting other rects
     *
     * @param width          bitmap width
     * @param height         bitmap height
     * @param aspectWidth    aspect ratio width
     * @param aspectHeight   aspect ratio height
     * @param maxNum         max number of rects to crop for
     * @param primaryRects   primary rects
     * @param secondaryRects secondary rects
     */
    public static List<CropWindow> generatePersonCrops(int width, int height, int aspectWidth, int aspectHeight, int maxNum,
                                                  List<Rect> primaryRects, List<Rect> secondaryRects) {
        List<CropWindow> cropCandidates = new ArrayList<>();
        List<Rect> sortedRects = new ArrayList<>();

        boolean faceRank = false;  // rank by each primary rect when more than one is given

        // Two or more primary rects are padded in place by 20% on the sides and bottom and by 60%
        // of their height on top (ratio2 3.0 times 0.2). A single primary rect falls through to
        // the secondary branch. There, ratio -0.1 pulls the sides and bottom in by 10%, and
        // because ratio2 is -1 the top still moves up by 10% of the height. With neither list
        // usable, sortedRects stays empty and no crops are returned.
        if (primaryRects != null && primaryRects.size() > 1) {
            expandRects(primaryRects, width, height, 0.2, 3.0);
            sortedRects = primaryRects;
            faceRank = true;
        } else if (secondaryRects != null && !secondaryRects.isEmpty()) {
            expandRects(secondaryRects, width, height, -0.1, -1.0);
            sortedRects = secondaryRects;
        }

        // In face mode the secondary rects are pulled in by 25% on the left, right and bottom,
        // with the top unchanged, before they serve as obstacles.
        if (faceRank && secondaryRects != null) expandRects(secondaryRects, width, height, -0.25, 0.0);

        // sort by rect area, largest first
        Collections.sort(sortedRects, (t1, t2) -> {
            if (rectArea(t1) > rectArea(t2))
                return -1;
            else if (rectArea(t1) == rectArea(t2))
                return 0;
            else
                return 1;
        });

        int numRects = Math.min(sortedRects.size(), maxNum);

        for (int i = 0; i < numRects; i++) {
            Rect cropRect = sortedRects.get(i);

            // Obstacles for the current rect are all the other rects of the chosen set. In face
            // mode, secondary rects are added only if they do not overlap the current rect, so the
            // body under a face does not block that face's crop.
            List<Rect> otherRects = new ArrayList<>();

            for (int k = 0; k < sortedRects.size(); k++) {
                if (k == i) continue;
                otherRects.add(sortedRects.get(k));
            }

            if (faceRank && secondaryRects != null) {
                for (Rect r : secondaryRects) {
                    if (!intersects(cropRect, r))
                        otherRects.add(r);
                }
            }

            List<CropWindow> candidateCrops = new ArrayList<>();
            // The gaps measure how far the initial crop reaches past the rect on each side; they
            // set how far the shrinking ladder can pull each side in.
            CropWindow crop = cropForRect(width, height, aspectWidth, aspectHeight, cropRect);
            int leftGap = cropRect.left - crop.left;
            int rightGap = -cropRect.right + crop.right;

            // shrink the crop sides towards cropRect step by step
            for (int j = 0; j < 10; j++) {
                int leftShrink = leftGap * j / 9;
                int rightShrink = rightGap * j / 9;
                CropWindow candidate = new CropWindow(crop.left + leftShrink, crop.top, crop.right - rightShrink,
                        crop.bottom, 0.0, 20 - j);
                float ratio = (float) (candidate.right - candidate.left) / (candidate.bottom - candidate.top);

                // With a target ratio, the height drops by the width removed times
                // aspectHeight/aspectWidth: a 30 px width shrink at 3:4 removes 40 px of height.
                // Without one, only candidates narrower than 0.75 are cut. Example: 300x500 has
                // ratio 0.6, so heightShrink = 500 - 400 = 100.
                int heightShrink;
                if (aspectHeight > 0 && aspectWidth > 0) {
                    heightShrink = (leftShrink + rightShrink) * aspectHeight / aspectWidth;
                } else if (ratio < 0.75) {
                    heightShrink = candidate.bottom - candidate.top - (int) ((candidate.right - candidate.left) / 0.75);
                } else {
                    heightShrink = 0;
                }

                // At most a fifth of the height cut comes off the top, and never past the rect's
                // top; the rest comes off the bottom. Example: heightShrink 100 with 30 px above
                // the rect gives topShrink 20 and a bottom cut of 80.
                int topShrink = Math.min(heightShrink / 5, cropRect.top - candidate.top);
                candidate.top += topShrink;
                candidate.bottom -= heightShrink - topShrink;

                // Because && binds tighter than ||, this ends the ladder when, in face mode, the
                // bottom has risen above the rect's bottom, or when the candidate covers under 10%
                // of the image. Later steps are not tried.
                if (faceRank && candidate.bottom < cropRect.bottom
                        || (float) (candidate.right - candidate.left) * (candidate.bottom - candidate.top)
                        / (height * width) < 0.1) {
                    break;
                }
                candidateCrops.add(candidate);
            }

            Config2.logger.log("individual person: " + i + ", candidate crops: " + candidateCrops.size());

            // A candidate survives only if it has no positive-area overlap with any obstacle;
            // touching edges does not count as overlap.
            List<CropWindow> resultCrops = new ArrayList<>();
            for (CropWindow candidate : candidateCrops) {
                boolean isCutted = false;
                for (Rect r : otherRects) {
                    if (intersects(candidate, r)) {
                        isCutted = true;
                        break;
                    }
                }
                if (!isCutted) resultCrops.add(candidate);
            }

            Config2.logger.log("individual person: " + i + ", result crops: " + resultCrops.size());

            // Survivors stay in ladder order, so index size/3 picks one a third of the way from
            // the widest. For example, 7 survivors gives index 2 and 1 survivor gives index 0. A
            // rect with no survivors adds nothing.
            int size = resultCrops.size();
            if (size >= 1) {
                cropCandidates.add(resultCrops.get(size / 3));
            }
        }

        return cropCandidates;
    }

    /**
     * crops containing the bound of the given rects
     *
     * @param width           bitmap width
     * @param height          bitmap height
     * @param aspectWidth     aspect ratio width
     * @param aspectHeight    aspect ratio height
     * @param rects           rects expanded most around
     * @param noExpandRects   rects not expanded sideways
     * @param moreExpandRects rects expanded above
     */
    public static List<CropWindow> cropsForRects(int width, int height, int aspectWidth, int aspectHeight, List<Rect> rects,
                                                 List<Rect> noExpandRects, List<Rect> moreExpandRects) {
        // With ratio 0, expandRects adds no padding and only clamps each rect into the image; it
        // still changes the caller's rects.
        if (rects != null) {
            expandRects(rects, width, height, 0, 1f);
        }
        if (moreExpandRects != null) {
            expandRects(moreExpandRects, width, height, 0, 1f);
        }
        if (noExpandRects != null) {
            expandRects(noExpandRects, width, height, 0, 1f);
        }


        Rect cropRect = null;
        int rectCount = 0;

        // cal crop bound by rects
        if (rects != null && !rects.isEmpty()) {
            // The bound is the union of all rects, each padded by 20% of its width on the sides,
            // 60% of its height on top and 20% on the bottom, and clamped to the image. rectCount
            // is set only on this path and later decides whether shifted crops are generated.
            cropRect = new Rect(rects.get(0));

            for (Rect r : rects) {
                cropRect.left = Math.min(cropRect.left, Math.max(0, r.left - (int) (0.2 * r.width())));
                cropRect.top = Math.min(cropRect.top, Math.max(0, r.top - (int) (0.2 * 3 * r.height())));
                cropRect.right = Math.max(cropRect.right, Math.min(width, r.right + (int) (0.2 * r.width())));
                cropRect.bottom = Math.max(cropRect.bottom, Math.min(height, r.bottom + (int) (0.2 * r.height())));
            }
            rectCount = rects.size();
        } else if (noExpandRects != null && !noExpandRects.isEmpty()) {
            // For these rects the sides and bottom get no padding, and the top is raised by 10% of
            // the rect's width.
            cropRect = new Rect(noExpandRects.get(0));

            for (Rect r : noExpandRects) {
                cropRect.left = Math.min(cropRect.left, Math.max(0, r.left - (int) (0 * 0.2 * r.width())));
                cropRect.top = Math.min(cropRect.top, Math.max(0, r.top - (int) (0.1 * 1f * r.width())));
                cropRect.right = Math.max(cropRect.right, Math.min(width, r.right + (int) (0 * 0.2 * r.width())));
                cropRect.bottom = Math.max(cropRect.bottom, Math.min(height, r.bottom + (int) (0 * 0.2 * r.height())));
            }
        }

        // extend crop bound by moreExpandRects
        if (moreExpandRects != null && !moreExpandRects.isEmpty()) {
            // moreExpandRects widen the bound by 20% on the sides and bottom and 40% of the height
            // on top. They start the bound from their first rect when neither earlier list set
            // one.
            if (cropRect == null) {
                cropRect = new Rect(moreExpandRects.get(0));
            }

            for (Rect r : moreExpandRects) {
                cropRect.left = Math.min(cropRect.left, Math.max(0, r.left - (int) (0.2 * r.width())));
                cropRect.top = Math.min(cropRect.top, Math.max(0, r.top - (int) (0.4 * r.height())));
                cropRect.right = Math.max(cropRect.right, Math.min(width, r.right + (int) (0.2 * r.width())));
                cropRect.bottom = Math.max(cropRect.bottom, Math.min(height, r.bottom + (int) (0.2 * r.height())));
            }
        }

        // cal initial crop by cropRect
        CropWindow crop = cropForRect(width, height, aspectWidth, aspectHeight, cropRect);

        Config2.logger.log("crop on rect: " + crop.left + ", " + crop.top + ", " + crop.right + ", " + crop.bottom);


        List<CropWindow> faceCutCrops = new ArrayList<>();
        List<CropWindow> faceUncutCrops = new ArrayList<>();

        // A crop that fully contains the bound becomes the only entry of faceCutCrops. Otherwise
        // it leads faceUncutCrops, and unless exactly one rect was given, copies of the same size
        // are added at 20 horizontal and 20 vertical offsets.
        if (crop.left <= cropRect.left && crop.right >= cropRect.right && crop.top <= cropRect.top && crop.bottom >= cropRect.bottom) {

            faceCutCrops.add(crop);
        } else {

            faceUncutCrops.add(crop);

            if (rectCount != 1) {
                // slide crops of the same size across the full image
                int initCropWidth = crop.right - crop.left;

                if (width > initCropWidth) {

                    // Dividing the spare width by 19 makes i = 0..19 run from the left edge to the
                    // right edge. Example: width 1000 and crop width 620 give delta 20, so the
                    // lefts run 0..380, and 380 + 620 = 1000.
                    int delta = (width - initCropWidth) / 19;

                    for (int i = 0; i < 20; i++) {

                        int left = delta * i;
                        CropWindow shifted = new CropWindow(left, crop.top, left + initCropWidth, crop.bottom, 0, 10);

                        faceUncutCrops.add(shifted);
                    }
                }

                int initCropHeight = crop.bottom - crop.top;
                if (height > initCropHeight) {

                    // The vertical step divides by 20 while i stops at 19. Example: height 800 and
                    // crop height 600 give delta 10, so the tops run 0..190.
                    int delta = (height - initCropHeight) / 20;

                    for (int i = 0; i < 20; i++) {

                        int top = delta * i;
                        CropWindow shifted = new CropWindow(crop.left, top, crop.right, top + initCropHeight, 0, 10);

                        faceUncutCrops.add(shifted);
                    }
                }
            }
        }

        // No crop contains the bound. With a target ratio, rects get a further 5% padding (15% on
        // top) and filterByRectCoverage picks one crop. faceUncutCrops always holds at least the
        // initial crop, so result has an entry.
        if (faceCutCrops.isEmpty()) {
            if (aspectWidth > 0 && aspectHeight > 0) {

                if (rects != null) expandRects(rects, width, height, 0.05, 3);
                List<CropWindow> result = filterByRectCoverage(faceUncutCrops, rects != null ? rects : new ArrayList<Rect>(), 1);

                if (rects != null && rects.size() == 1) {

                    Rect r = rects.get(0);
                    CropWindow cw = result.get(0);
                    Rect crop_r = new Rect(cw.left, cw.top, cw.right, cw.bottom);

                    // A single rect at least 70% of the crop's height has the crop re-centred on
                    // the rect's middle. Example: rect top 100 and height 400 give a middle of
                    // 300; with crop centerY 250 the crop moves down 50 and is then shifted back
                    // inside the image.
                    if (r.height() >= crop_r.height() * 0.7) {
                        int delta = r.top + (int) (r.height() * 0.5) - crop_r.centerY();

                        cw.top += delta;
                        cw.bottom += delta;

                        clampToBounds(cw, height, width);
                    }
                }

                return result;
            } else {
                // Without a target ratio, the initial crop is grown to cover the bound and
                // returned alone. The sublist is a view backed by faceUncutCrops.
                crop = faceUncutCrops.get(0);

                crop.left = Math.min(crop.left, cropRect.left);
                crop.right = Math.max(crop.right, cropRect.right);
                crop.top = Math.min(crop.top, cropRect.top);
                crop.bottom = Math.max(crop.bottom, cropRect.bottom);

                return faceUncutCrops.subList(0, 1);
            }
        }

        // Only a crop that contains the bound reaches this point; its bottom may be lowered to the
        // feet of tall rects.
        if (noExpandRects != null && !noExpandRects.isEmpty()) {
            extendToFeet(faceCutCrops, width, height, noExpandRects, aspectHeight, aspectWidth);
        }

        return faceCutCrops;
    }

    /**
     * rank on allCrops
     *
     * @param allCrops        crop windows all
     * @param aspectWidth     aspect ratio width
     * @param aspectHeight    aspect ratio height
     * @param width           bitmap width
     * @param height          bitmap height
     * @param maxNum          max number of crops to return
     * @param useFaceRatio    whether to promote crops by their center
     * @param centerCropRatio max score gap for promoting a crop
     * @param minAreaRatio    crop area lower bound
     * @param maxAreaRatio    crop area upper bound
     * @param checkCenter     check center rule
     */
    public static List<CropWindow> rankCrops(List<CropWindow> allCrops, int aspectWidth, int aspectHeight, int width, int height,
                                             int maxNum, boolean useFaceRatio, float centerCropRatio,
                                             float minAreaRatio, float maxAreaRatio, boolean checkCenter) {
        // The same empty list is returned unchanged.
        if (allCrops.isEmpty()) return allCrops;

        // The first crop with rank 1 is treated as the centre crop; if there is none, the list
        // head is used.
        CropWindow centerCrop = allCrops.get(0);

        for (CropWindow crop : allCrops) {
            if (crop.rank == 1) {
                centerCrop = crop;
                break;
            }
        }

        float minA = minAreaRatio * height * width;
        float maxA = height * maxAreaRatio * width;

        // Crops are thinned at overlap 0.8, limited to the ratio bound and its inverse, and
        // filtered by area. The result has exactly maxNum entries, padded by repeating one crop,
        // and allCrops loses entries.
        List<CropWindow> rankedCrops = filterByRatioAndArea(allCrops, 0.8, maxNum, 1.7877778f, minA, maxA);

        List<CropWindow> output = new ArrayList<>();

        // This looks only at crops scoring within 0.5 of the top one. If any of them has its
        // centre more than 11% of the longer image side away from a higher-ranked crop, the top
        // score is set to 0 and the ranked list returns at once. It appears twice, the same layout
        // the method ends with when no target ratio is set.
        if (checkCenter) {

            float max_score = rankedCrops.get(0).score;

            // no need to check when score's diff is greater than 0.5
            for (int i = 1; i < rankedCrops.size(); i++) {
                CropWindow crop = rankedCrops.get(i);
                float score = crop.score;

                if (score < max_score - 0.5f) break;

                for (int j = 0; j < i; j++) {
                    CropWindow lowerCrop = rankedCrops.get(j);

                    // candidates far apart from each other
                    if (centerDistance(crop, lowerCrop) / Math.max(width, height) > 0.11f) {

                        rankedCrops.get(0).score = 0;
                        if (output.isEmpty()) output.addAll(rankedCrops);
                        output.addAll(rankedCrops);

                        return output;
                    }
                }
            }
        }

        float candidateScore = rankedCrops.get(0).score;

        // promote center crop when it scores at least 2.5 higher
        if (aspectWidth > 0 && aspectHeight > 0 && centerCrop.score - candidateScore >= 2.5) {
            rankedCrops.remove(rankedCrops.size() - 1);
            rankedCrops.add(0, centerCrop);
        }

        // check if candidate is in the center
        if (useFaceRatio && aspectWidth > 0 && aspectHeight > 0 && centerCropRatio > 0) {
            // adDelta is 9% of the longer side; for a 1000 px side, a crop whose centre lies
            // within 90 px of the image centre on both axes counts as centred and is skipped. The
            // loop stops at the first crop outside that box, promoted or not.
            int adDelta = (int) (Math.max(width, height) * 0.09);

            for (int i = 0; i < rankedCrops.size(); i++) {
                CropWindow crop = rankedCrops.get(i);
                int centerX = (crop.left + crop.right) / 2;
                int halfWidth = width / 2;
                int centerY = (crop.top + crop.bottom) / 2;
                int halfHeight = height / 2;

                // crop centered in the image
                if ((Math.abs(centerX - halfWidth) <= adDelta) && (Math.abs(centerY - halfHeight) <= adDelta)) {
                    continue;
                }

                // first off-center crop, promoted to top if its score is within centerCropRatio of the top score
                if (i != 0 && rankedCrops.get(0).score - rankedCrops.get(i).score <= centerCropRatio) {
                    CropWindow ci = rankedCrops.get(i);
                    rankedCrops.remove(i);
                    rankedCrops.add(0, ci);
                }
                break;
            }
        }

        // sort by distance from the image center, then promote the first crop within centerCropRatio of the top score
        if (useFaceRatio && aspectWidth < 0 && aspectHeight < 0 && centerCropRatio > 0) {
            CropWindow topCrop = rankedCrops.get(0);
            Collections.sort(rankedCrops, (t1, t2) -> {
                if (centerOffset(t1, width, height) > centerOffset(t2, width, height))
                    return -1;
                else if (centerOffset(t1, width, height) == centerOffset(t2, width, height))
                    return 0;
                else
                    return 1;
            });
            for (int i = 0; i < rankedCrops.size(); i++) {
                CropWindow firstCrop = rankedCrops.get(i);
                double scoreDiff = topCrop.score - firstCrop.score;
                if (scoreDiff <= centerCropRatio) {
                    rankedCrops.remove(i);
                    rankedCrops.add(0, firstCrop);
                    break;
                }
            }
        }

        // Each ranked crop is copied, trimmed or grown evenly on opposite sides to the target
        // ratio, and added to output; the crops in rankedCrops keep their shape.
        if (aspectWidth > 0 && aspectHeight > 0) {

            for (CropWindow crop : rankedCrops) {
                CropWindow fixedCrop = crop.copy();

                int tlx = fixedCrop.left;
                int tly = fixedCrop.top;
                int brx = fixedCrop.right;
                int bry = fixedCrop.bottom;
                float boxWidth = brx - tlx;
                float boxHeight = bry - tly;

                float ratio = boxWidth / boxHeight;
                float wantedRatio = aspectWidth * 1f / aspectHeight;

                int r, l, t, b;
                // Example with a 0.001 tolerance: an 800x600 box with wanted 1 in a 600 px tall
                // image takes the height branch. newHeight is 600, t = 0, newWidth = 600 and l =
                // 100, giving left+100 and right-100. A negative t or l grows the box instead of
                // trimming it.
                if (Math.abs(ratio - wantedRatio) > 0.001) {
                    float newWidth;
                    if (wantedRatio > ratio) {
                        // fit width to the wanted ratio
                        newWidth = Math.min(width, (int) (boxHeight * wantedRatio));
                        t = Math.round(boxHeight - (int) (newWidth / wantedRatio)) / 2;
                    } else {
                        // fit height to the wanted ratio
                        float newHeight = Math.min(height, (int) (boxWidth / wantedRatio));
                        t = Math.round(boxHeight - newHeight) / 2;
                        newWidth = (int) (wantedRatio * newHeight);
                    }
                    l = Math.round(boxWidth - newWidth) / 2;
                    b = t;
                    r = l;

                    fixedCrop.top = tly + t;
                    fixedCrop.bottom = bry - b;
                    fixedCrop.left = tlx + l;
                    fixedCrop.right = brx - r;
                }
                output.add(fixedCrop);
            }
        }

        // output ends with the unfitted ranked crops. With a target ratio the fitted copies come
        // first; without one, the ranked list appears twice.
        if (output.isEmpty()) output.addAll(rankedCrops);

        output.addAll(rankedCrops);

        return output;
    }

    /**
     * select top crops by score and size
     *
     * @param allCrops      crop windows all
     * @param aspectWidth   aspect ratio width
     * @param aspectHeight  aspect ratio height
     * @param bitmap        bitmap of image
     * @param maxCandidates max number of crops
     */
    public static List<CropWindow> selectTopCrops(List<CropWindow> allCrops, int aspectWidth, int aspectHeight, Bitmap bitmap,
                                                  int maxCandidates) {
        if (allCrops.isEmpty()) return allCrops;


        double imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();

        // Wide images (ratio 1.4 or more) with no target ratio are thinned at a lower overlap, so
        // more near-duplicate crops are removed.
        double overlapThresh =
                aspectHeight > 0 && aspectWidth > 0 ? 0.8 : (imageRatio >= 1.4 ? 0.65 : 0.8);

        // A ratio limit of -1 turns the ratio filter off. The negative minimum area and the
        // doubled image area as maximum reject no crop that lies inside the image, so only overlap
        // and count matter here.
        float maxAspectRatio = (aspectHeight < 0 && aspectWidth < 0) ? 2.2f : -1;
        float minArea = -bitmap.getWidth() * bitmap.getHeight();
        float maxArea = 2 * bitmap.getWidth() * bitmap.getHeight();
        List<CropWindow> rankedCrops =
                filterByRatioAndArea(allCrops, overlapThresh, maxCandidates, maxAspectRatio, minArea, maxArea);

        // After padding, rankedCrops has exactly maxCandidates entries, so maxCandidates must be
        // at least 3 for this sublist and the one added further down.
        List<CropWindow> candidateCrops = new ArrayList<>(rankedCrops.subList(0, 3));

        // sort the top three by size, the smallest one is reinserted by score below
        if (imageRatio < 1.3) {
            Collections.sort(candidateCrops, (t1, t2) -> {
                if (t1.bottom - t1.top > t2.bottom - t2.top)
                    return -1;
                else if (t1.bottom - t1.top == t2.bottom - t2.top) {
                    if (t1.right - t1.left > t2.right - t2.left)
                        return -1;
                    else if (t1.right - t1.left == t2.right - t2.left)
                        return 0;
                    else
                        return 1;
                } else
                    return 1;
            });
        } else {
            Collections.sort(candidateCrops, (t1, t2) -> {
                if (t1.right - t1.left > t2.right - t2.left)
                    return -1;
                else if (t1.right - t1.left == t2.right - t2.left) {
                    if (t1.bottom - t1.top > t2.bottom - t2.top)
                        return -1;
                    else if (t1.bottom - t1.top == t2.bottom - t2.top)
                        return 0;
                    else
                        return 1;
                } else
                    return 1;
            });
        }

        // After the size sort the last of the three is the smallest; it is held back as bestCrop
        // and reinserted by score further down.
        CropWindow bestCrop = candidateCrops.remove(candidateCrops.size() - 1);

        // The two larger crops are reordered by score when their scores differ by more than 1. If
        // the gap is smaller but the first still trails by over 0.5, they swap only when the top
        // overall score rounds to an odd number. Example: 7.2 and 7.9 with a top score rounding to
        // 8 stay in place.
        if (Math.abs(candidateCrops.get(0).score - candidateCrops.get(1).score) > 1) {
            if (candidateCrops.get(0).score < candidateCrops.get(1).score) {
                CropWindow t = candidateCrops.remove(1);
                candidateCrops.add(0, t);
            }
        } else if (candidateCrops.get(0).score < candidateCrops.get(1).score - 0.5) {
            if (Math.round(rankedCrops.get(0).score) % 2 == 1) {
                CropWindow t = candidateCrops.remove(1);
                candidateCrops.add(0, t);
            }
        }


        candidateCrops.addAll(rankedCrops.subList(3, maxCandidates));
        // bestCrop goes just before the first crop from index 1 on that scores below it, or at
        // index 1 if none does. This brings the list back to maxCandidates entries.
        int worstCandidateIndex = 1;
        for (int i = 1; i < candidateCrops.size(); i++) {
            if (candidateCrops.get(i).score < bestCrop.score) {

                worstCandidateIndex = i;
                break;
            }
        }

        candidateCrops.add(worstCandidateIndex, bestCrop);

        // reassign scores in descending order
        float[] scores = new float[maxCandidates];
        for (int i = 0; i < maxCandidates; i++) {

            scores[i] = candidateCrops.get(i).score;
        }

        Arrays.sort(scores);

        for (int i = 0; i < maxCandidates; i++) {

            candidateCrops.get(i).score = scores[maxCandidates - 1 - i];
        }


        // Unlike rankCrops, these crops are reshaped in place and then shifted inside the image.
        if (aspectWidth > 0 && aspectHeight > 0) {
            int bMaxHeight = bitmap.getHeight();
            int bMaxWidth = bitmap.getWidth();
            for (CropWindow crop : candidateCrops) {
                float boxWidth = crop.right - crop.left;
                float boxHeight = crop.bottom - crop.top;
                float ratio = boxWidth / boxHeight;
                float wantedRatio = aspectWidth * 1f / aspectHeight;

                int r, l, t, b;
                if (Math.abs(ratio - wantedRatio) > 0.001) {
                    float newWidth;
                    if (wantedRatio > ratio) {
                        // fit width to the wanted ratio
                        newWidth = Math.min(bMaxWidth, (int) (boxHeight * wantedRatio));
                        t = Math.round(boxHeight - (int) (newWidth / wantedRatio)) / 2;
                    } else {
                        // fit height to the wanted ratio
                        float newHeight = Math.min(bMaxHeight, (int) (boxWidth / wantedRatio));
                        t = Math.round(boxHeight - newHeight) / 2;
                        newWidth = (int) (wantedRatio * newHeight);
                    }
                    l = Math.round(boxWidth - newWidth) / 2;
                    b = t;
                    r = l;

                    crop.top += t;
                    crop.bottom -= b;
                    crop.left += l;
                    crop.right -= r;

                    clampToBounds(crop, bMaxHeight, bMaxWidth);
                }
            }
        }

        return candidateCrops;
    }

    /**
     * one best crop per rect, largest rects first
     *
     * @param allCrops       crop windows all
     * @param aspectWidth    aspect ratio width
     * @param aspectHeight   aspect ratio height
     * @param bitmap         bitmap of image
     * @param maxCandidates  max number of crops
     * @param primaryRects
     * @param secondaryRects
     */
    public static List<CropWindow> selectCropsForFaces(List<CropWindow> allCrops, int aspectWidth, int aspectHeight,
                                                       Bitmap bitmap,
                                                       int maxCandidates, List<Rect> primaryRects, List<Rect> secondaryRects) {
        if (allCrops.isEmpty()) return allCrops;

        // Only the first crop covering over 99% of the image is removed. The break ends the
        // for-each right after the removal, which keeps the iterator from failing on the changed
        // list.
        for (CropWindow crop : allCrops) {
            if (crop.area() > bitmap.getHeight() * bitmap.getWidth() * 0.99) {
                allCrops.remove(crop);
                break;
            }
        }

        float maxAspectRatio = (aspectHeight < 0 && aspectWidth < 0) ? 2.5f : -1;
        float minArea = -bitmap.getWidth() * bitmap.getHeight();
        float maxArea = 2 * bitmap.getWidth() * bitmap.getHeight();
        List<CropWindow> rankedCrops =
                filterByRatioAndArea(allCrops, 0.8, 100, maxAspectRatio, minArea, maxArea);

        // Working backwards keeps indexes of unvisited crops stable. Each pass stops once 30 crops
        // remain: the first drops crops scoring under 6 or ranked above 350, and the second drops
        // crops whose ratioGap exceeds 0.15.
        if (aspectHeight > 0 && aspectWidth > 0) {
            for (int i = rankedCrops.size() - 1; i >= 0 && rankedCrops.size() > 30; i--) {

                CropWindow crop = rankedCrops.get(i);

                if (crop.score < 60f / 10 || crop.rank > 350) {
                    rankedCrops.remove(i);
                }
            }

            for (int i = rankedCrops.size() - 1; i >= 0 && rankedCrops.size() > 30; i--) {

                CropWindow crop = rankedCrops.get(i);

                if (crop.ratioGap > 0.15) rankedCrops.remove(i);
            }

            Config2.logger.log("filtered crops num: " + rankedCrops.size());
        }

        List<CropWindow> cropCandidates = new ArrayList<>();

        int imWidth = bitmap.getWidth();
        int imHeight = bitmap.getHeight();

        List<Rect> sortedRects = new ArrayList<>();

        boolean faceRank = false;  // rank by each primary rect when more than one is given

        // The rect choice matches generatePersonCrops, except that the secondary rects here are
        // pulled in by 10% on the sides and bottom.
        if (primaryRects != null && primaryRects.size() > 1) {
            expandRects(primaryRects, imWidth, imHeight, 0.2, 3.0);
            sortedRects = primaryRects;
            faceRank = true;
        } else if (secondaryRects != null && !secondaryRects.isEmpty()) {
            // Unlike generatePersonCrops, the secondary rects keep their top here.
            expandRects(secondaryRects, imWidth, imHeight, -0.1, 0.0);
            sortedRects = secondaryRects;
        }

        if (faceRank && secondaryRects != null) expandRects(secondaryRects, imWidth, imHeight, -0.25, 0.0);

        // sort by rect area, largest first
        Collections.sort(sortedRects, (t1, t2) -> {
            if (rectArea(t1) > rectArea(t2))
                return -1;
            else if (rectArea(t1) == rectArea(t2))
                return 0;
            else
                return 1;
        });


        int num_faces = Math.min(sortedRects.size(), maxCandidates);

        for (int i = 0; i < num_faces; i++) {

            // crop by each rect
            Rect cropRect = sortedRects.get(i);


            List<Rect> otherRects = new ArrayList<>();

            for (int k = 0; k < sortedRects.size(); k++) {
                if (k == i) continue;
                otherRects.add(sortedRects.get(k));
            }

            if (faceRank && secondaryRects != null) {
                for (Rect r : secondaryRects) {
                    if (!intersects(cropRect, r))
                        otherRects.add(r);
                }
            }


            // With topCropRank 0, selectBestCrop returns null when no crop contains the rect while
            // avoiding the obstacles, so that rect adds no crop.
            CropWindow maxRankCrop =
                    selectBestCrop(rankedCrops, aspectWidth, aspectHeight, bitmap, cropRect, otherRects, 0, 3);

            if (maxRankCrop != null) {
                Config2.logger.log("crop rank: " + maxRankCrop.rank);
                cropCandidates.add(maxRankCrop);
            }
        }

        return cropCandidates;
    }


    /**
     * select crops containing the bound of all rects
     *
     * @param allCrops        crop windows all
     * @param aspectWidth     aspect ratio width
     * @param aspectHeight    aspect ratio height
     * @param bitmap          bitmap of image
     * @param maxCandidates   max number of crops to return
     * @param primaryRects
     * @param secondaryRects
     * @param extremeRects
     * @param topRankCount    max number of smallest containing crops to rank
     * @param allowUseTopCrop
     * @param allowExpand
     */
    public static List<CropWindow> selectCropsWithRects(List<CropWindow> allCrops, int aspectWidth, int aspectHeight,
                                                        Bitmap bitmap,
                                                        int maxCandidates,
                                                        List<Rect> primaryRects,
                                                        List<Rect> secondaryRects,
                                                        List<Rect> extremeRects,
                                                        int topRankCount,
                                                        boolean allowUseTopCrop,
                                                        boolean allowExpand) {
        if (allCrops.isEmpty()) return allCrops;

        // Only the first crop covering over 99% of the image is removed; the break stops the scan
        // at that point.
        for (int i = 0; i < allCrops.size(); i++) {
            CropWindow crop = allCrops.get(i);

            if (crop.area() > bitmap.getHeight() * bitmap.getWidth() * 0.99f) {
                allCrops.remove(crop);
                break;
            }
        }

        // Without any rects the choice rests on score and size alone. Past this check at least one
        // rect list is non-empty, so initCropRect is always set before it is used.
        if ((primaryRects == null || primaryRects.isEmpty())
                && (extremeRects == null || extremeRects.isEmpty())
                && (secondaryRects == null || secondaryRects.isEmpty())) {
            return selectTopCrops(allCrops, aspectWidth, aspectHeight, bitmap, maxCandidates);
        }

        // The ranked pool holds at least 20 crops: maxCandidates 3 gives 20, and 30 gives 35.
        int rankCandidates = Math.max(20, maxCandidates + 5);

        List<CropWindow> rankedCrops;

        // selectTopCrops already fits its crops to the target ratio; the other path thins the
        // crops itself and then fits each one in place.
        if (allowUseTopCrop) {
            rankedCrops = selectTopCrops(allCrops, aspectWidth, aspectHeight, bitmap, rankCandidates);
        } else {
            float maxAspectRatio = (aspectHeight < 0 && aspectWidth < 0) ? 2.2f : -1;
            float minArea = -bitmap.getWidth() * bitmap.getHeight();
            float maxArea = 2 * bitmap.getWidth() * bitmap.getHeight();
            rankedCrops =
                    filterByRatioAndArea(allCrops, 0.8, rankCandidates, maxAspectRatio, minArea, maxArea);

            if (aspectWidth > 0 && aspectHeight > 0) {
                float ratio = aspectWidth * 1f / aspectHeight;
                for (CropWindow crop : rankedCrops) {
                    fixAspectRatio(crop, ratio, bitmap.getWidth(), bitmap.getHeight());
                }
            }
        }

        Rect initCropRect = null;

        int maxHeight = bitmap.getHeight();
        int maxWidth = bitmap.getWidth();

        if (primaryRects != null) {
            expandRects(primaryRects, maxWidth, maxHeight, 0, 1f);
        }

        if (extremeRects != null) {
            expandRects(extremeRects, maxWidth, maxHeight, 0, 1f);
        }

        if (secondaryRects != null) {
            expandRects(secondaryRects, maxWidth, maxHeight, 0, 1f);
        }

        // initial crop extends to all primary rects
        if (primaryRects != null && !primaryRects.isEmpty()) {
            initCropRect = new Rect(primaryRects.get(0));

            for (Rect r : primaryRects) {
                initCropRect.left = Math.min(initCropRect.left, Math.max(0, r.left - (int) (0.2 * r.width())));
                initCropRect.top = Math.min(initCropRect.top, Math.max(0, r.top - (int) (0.2 * 3 * r.width())));
                initCropRect.right = Math.max(initCropRect.right, Math.min(maxWidth, r.right + (int) (0.2 * r.width())));
                initCropRect.bottom = Math.max(initCropRect.bottom, Math.min(maxHeight, r.bottom + (int) (0.2 * r.height())));
            }
        } else if (secondaryRects != null && !secondaryRects.isEmpty()) {
            initCropRect = new Rect(secondaryRects.get(0));

            for (Rect r : secondaryRects) {
                initCropRect.left = Math.min(initCropRect.left, Math.max(0, r.left - (int) (0 * 0.2 * r.width())));
                initCropRect.top = Math.min(initCropRect.top, Math.max(0, r.top - (int) (0 * 0.2 * r.width())));
                initCropRect.right = Math.max(initCropRect.right, Math.min(maxWidth, r.right + (int) (0 * 0.2 * r.width())));
                initCropRect.bottom = Math.max(initCropRect.bottom, Math.min(maxHeight, r.bottom + (int) (0 * 0.2 * r.height())));
            }
        }

        // Extreme rects add 20% on the sides and bottom and 40% of their width on top only when
        // allowExpand is set; otherwise they widen the bound to their exact edges.
        double imScale = allowExpand ? 0.2 : 0;

        if (extremeRects != null && !extremeRects.isEmpty()) {
            // initial crop extends to all extreme rects

            if (initCropRect == null) initCropRect = new Rect(extremeRects.get(0));

            for (Rect r : extremeRects) {
                initCropRect.left = Math.min(initCropRect.left, Math.max(0, r.left - (int) (imScale * r.width())));
                initCropRect.top = Math.min(initCropRect.top, Math.max(0, r.top - (int) (2 * imScale * r.width())));
                initCropRect.right = Math.max(initCropRect.right, Math.min(maxWidth, r.right + (int) (imScale * r.width())));
                initCropRect.bottom = Math.max(initCropRect.bottom, Math.min(maxHeight, r.bottom + (int) (imScale * r.height())));
            }
        }

        // This padding comes after the bound is built, so it affects only the coverage scoring in
        // the fallback.
        if (primaryRects != null) expandRects(primaryRects, maxWidth, maxHeight, 0.05, 3);

        final List<CropWindow> cutCrops = new ArrayList<>();
        final List<CropWindow> uncutCrops = new ArrayList<>();

        final float imArea = maxHeight * maxWidth;

        float maxTargetArea = imArea * 99 / 100f;

        DetectionConfig.logger.log("areaThreshold: " + maxTargetArea);
        for (CropWindow crop : rankedCrops) {

            // Crops covering over 99% of the image are skipped, so they end up in neither list.
            if (crop.area() > maxTargetArea) continue;

            // crops containing initCropRect
            if (crop.left <= initCropRect.left && crop.right >= initCropRect.right
                    && crop.top <= initCropRect.top && crop.bottom >= initCropRect.bottom) {

                cutCrops.add(crop);
                continue;
            }

            uncutCrops.add(crop);
        }

        DetectionConfig.logger.log("cutted/non-cutted crops: " + uncutCrops.size() + ", " + cutCrops.size());
        if (cutCrops.isEmpty()) {

            // no crop contains initCropRect

            if (aspectWidth > 0 && aspectHeight > 0) {

                // The fallback matches cropsForRects but returns up to maxCandidates crops and
                // re-centres when the rect is at least 80% of the crop's height.
                List<CropWindow> result = filterByRectCoverage(uncutCrops,
                        primaryRects != null ? primaryRects : new ArrayList<Rect>(), maxCandidates);

                if (primaryRects != null && primaryRects.size() == 1) {

                    Rect r = primaryRects.get(0);
                    CropWindow cw = result.get(0);
                    Rect crop_r = new Rect(cw.left, cw.top, cw.right, cw.bottom);

                    if (r.height() >= crop_r.height() * 0.8) {
                        int delta = r.top + (int) (r.height() * 0.5) - crop_r.centerY();

                        cw.top += delta;
                        cw.bottom += delta;

                        clampToBounds(cw, maxHeight, maxWidth);
                    }
                }

                return result;
            } else {

                // Without a target ratio, the first crop not containing the bound is grown to
                // cover it, and the first maxCandidates crops of that list are returned as a view.
                CropWindow crop = uncutCrops.get(0);

                // extend crops to cropRect
                crop.left = Math.min(crop.left, initCropRect.left);
                crop.right = Math.max(crop.right, initCropRect.right);
                crop.top = Math.min(crop.top, initCropRect.top);
                crop.bottom = Math.max(crop.bottom, initCropRect.bottom);

                return uncutCrops.subList(0, maxCandidates);
            }
        }

        List<CropWindow> topCrops = new ArrayList<>(cutCrops);

        // When more crops contain the bound than topRankCount, cutCrops is sorted by area and only
        // the topRankCount smallest are ranked. Otherwise all of them are ranked in their original
        // order.
        if (topRankCount < cutCrops.size()) {
            Collections.sort(cutCrops, (t1, t2) -> {
                if (t1.area() < t2.area())
                    return -1;
                else if (t1.area() == t2.area()) {
                    return 0;
                } else
                    return 1;
            });
            topCrops = new ArrayList<>(cutCrops.subList(0, Math.min(topRankCount, cutCrops.size())));
        }

        // finally rank by original scores
        sortByScore(topCrops);

        if (secondaryRects != null && !secondaryRects.isEmpty()) {
            extendToFeet(topCrops, maxWidth, maxHeight, secondaryRects, aspectHeight, aspectWidth);
        }

        if (topCrops.size() >= maxCandidates) {
            return topCrops.subList(0, maxCandidates);
        } else {

            // Because cutCrops is sorted by area whenever it was cut short, the fill continues
            // with the next-smallest containing crops, then with crops that do not contain the
            // bound.
            if (topCrops.size() < cutCrops.size()) {
                // topCrops + cutCrops ordered to maxCandidates
                topCrops.addAll(cutCrops.subList(topCrops.size(), Math.min(maxCandidates, cutCrops.size())));
            }
            if (topCrops.size() < maxCandidates) {

                // fill the rest with crops not containing initCropRect
                topCrops.addAll(uncutCrops.subList(0, maxCandidates - topCrops.size()));
            }
        }

        return topCrops;
    }

    public static List<CropWindow> selectCropsWithRectsSimple(List<CropWindow> allCrops, int aspectWidth, int aspectHeight,
                                                              Bitmap bitmap,
                                                              int maxCandidates, List<Rect> primaryRects,
                                                              List<Rect> secondaryRects,
                                                              List<Rect> extremeRects, boolean allowExpand) {
        // This fixes the number of smallest containing crops to rank at 8 and thins the crops
        // directly instead of going through selectTopCrops.
        return selectCropsWithRects(allCrops, aspectWidth, aspectHeight, bitmap, maxCandidates, primaryRects,
                secondaryRects, extremeRects, 8, false, allowExpand);
    }

    /**
     * Crops go to the partial list when they contain none of the rects, or when they overlap a
     * rect without containing it. With an empty rect list every crop counts as clean. Clean crops
     * are ranked by score, and partial crops fill any shortfall, lowest overlap score first.
     */
    private static List<CropWindow> filterByRectCoverage(List<CropWindow> uncutCrops, List<Rect> primaryRects, int maxCandidates) {
        List<CropWindow> pureUncut = new ArrayList<>();
        List<CropWindow> partialCut = new ArrayList<>();

        for (CropWindow crop : uncutCrops) {
            if (isCutByRects(crop, primaryRects)) partialCut.add(crop);
            else pureUncut.add(crop);
        }

        DetectionConfig.logger.log("partial cut/non-cut crops: " + partialCut.size() + ", " + pureUncut.size());

        if (pureUncut.size() >= maxCandidates) {
            sortByScore(pureUncut);
            return pureUncut.subList(0, maxCandidates);
        }

        List<CropWindow> candidates = new ArrayList<>();

        // With one rect the overlap score is the negated share of that rect inside the crop, so
        // the crops covering most of it come first.
        Collections.sort(partialCut, (t1, t2) -> {

            float s1 = overlapScore(new Rect(t1.left, t1.top, t1.right, t1.bottom), primaryRects);

            float s2 = overlapScore(new Rect(t2.left, t2.top, t2.right, t2.bottom), primaryRects);

            if (s1 < s2) {
                return -1;
            } else if (s1 == s2) {
                return 0;
            } else {
                return 1;
            }
        });
        if (!pureUncut.isEmpty()) {
            sortByScore(pureUncut);
            candidates.addAll(pureUncut);
        }
        candidates.addAll(partialCut.subList(0, maxCandidates - pureUncut.size()));
        return candidates;

    }

    private static void expandRect(Rect cropRect,
                                   int bw, int bh,
                                   int leftDelta, int topDelta,
                                   int rightDelta, int bottomDelta) {
        // Each side moves by its own delta and is clamped to 0..bw or 0..bh. A negative delta
        // pulls that side inward.
        cropRect.left = Math.max(0, cropRect.left - leftDelta);
        cropRect.top = Math.max(0, cropRect.top - topDelta);
        cropRect.right = Math.min(bw, cropRect.right + rightDelta);
        cropRect.bottom = Math.min(bh, cropRect.bottom + bottomDelta);
    }

    public static void fixAspectRatio(CropWindow crop, float wantedRatio, int bMaxWidth, int bMaxHeight) {
        float boxWidth = crop.right - crop.left;
        float boxHeight = crop.bottom - crop.top;
        float ratio = boxWidth / boxHeight;
        int r, l, t, b;
        // Boxes within 0.001 of the target are left alone. Otherwise the crop is trimmed or grown
        // by the same amount on opposite sides. Example: 400x600 with wanted 1 gives newWidth =
        // min(maxWidth, 600), t = 0 and l = -100, so the crop widens to 600x600 and is then
        // shifted inside the image.
        if (Math.abs(ratio - wantedRatio) > 0.001) {
            if (wantedRatio > ratio) {
                // fit width to the wanted ratio
                float newWidth = Math.min(bMaxWidth, (int) (boxHeight * wantedRatio));
                // If the width was capped at the image width, the height shrinks to newWidth /
                // wantedRatio, keeping the target ratio.
                t = Math.round(boxHeight - (int) (newWidth / wantedRatio)) / 2;
                l = Math.round(boxWidth - newWidth) / 2;
            } else {
                // fit height to the wanted ratio
                float newHeight = Math.min(bMaxHeight, (int) (boxWidth / wantedRatio));
                t = Math.round(boxHeight - newHeight) / 2;
                l = Math.round(boxWidth - (int) (wantedRatio * newHeight)) / 2;
            }

            r = l;
            b = t;

            crop.top += t;
            crop.bottom -= b;
            crop.left += l;
            crop.right -= r;

            clampToBounds(crop, bMaxHeight, bMaxWidth);
        }
    }

    /**
     * Odd sides are evened by one pixel. A one-pixel margin at the image edge is absorbed;
     * otherwise the right or bottom side moves in. Example: left 1 and right 300 give width 299,
     * so left becomes 0 and the width is 300.
     */
    public static void makeEvenSize(final CropWindow crop, final int bMaxWidth, final int bMaxHeight) {
        if (crop == null) {
            return;
        }
        float width = crop.right - crop.left;
        float height = crop.bottom - crop.top;
        if (width % 2 != 0) {
            if (crop.left == 1) {
                crop.left = 0;
            } else if (bMaxWidth - crop.right == 1) {
                crop.right = bMaxWidth;
            } else {
                crop.right -= 1;
            }
        }
        if (height % 2 != 0) {
            if (crop.top == 1) {
                crop.top = 0;
            } else if (bMaxHeight - crop.bottom == 1) {
                crop.bottom = bMaxHeight;
            } else {
                crop.bottom -= 1;
            }
        }
    }

    private static void sortByScore(List<CropWindow> crops) {
        // The sort is descending by score. Collections.sort is stable, so crops with equal scores
        // keep their relative order.
        Collections.sort(crops, (t1, t2) -> {

            if (t1.score > t2.score) {
                return -1;
            } else if (t1.score == t2.score) {
                return 0;
            } else {
                return 1;
            }
        });
    }

    /**
     * fix all crops ratio to the nearest standard ratio
     *
     * @param crops     crop windows
     * @param maxWidth  image width
     * @param maxHeight image height
     */
    public static void snapToAspectRatios(List<CropWindow> crops, int maxWidth, int maxHeight) {

        for (CropWindow c : crops) {

            float ratio = (float) (c.right - c.left) / (c.bottom - c.top);


            // Starting at 10 lets any table entry win. The strict comparison keeps the earliest
            // entry when two are equally close.
            double minRatioDiff = 10;
            double fixedRatio = aspectRatios[0];
            int index = 0;
            int ratioIndex = 0;
            for (double i : aspectRatios) {
                double diff = Math.abs(i - ratio);
                if (diff < minRatioDiff) {
                    minRatioDiff = diff;
                    fixedRatio = i;
                    ratioIndex = index;
                }
                index++;
            }

            // Integer rounding in fixAspectRatio and the one-pixel evening can leave the final
            // ratio slightly off the table value.
            fixAspectRatio(c, (float) fixedRatio, maxWidth, maxHeight);
            c.aspectRatioIndex = ratioIndex + 1;
            makeEvenSize(c, maxWidth, maxHeight);
            Config2.logger.log("ratio index: " + c.aspectRatioIndex);
            Config2.logger.log("ratio: " + ratio + " -> fixed: " + aspectRatios[ratioIndex]);
        }
    }

    /**
     * select best crop from allCrops that contains cropRect and doesn't intersect allRects
     */
    private static CropWindow selectBestCrop(List<CropWindow> allCrops, int aspectWidth, int aspectHeight, Bitmap bitmap,
                                             Rect cropRect, List<Rect> allRects, int topCropRank, int topCropOriginRank) {

        List<CropWindow> cutCrops = new ArrayList<>();
        List<CropWindow> uncutCrops = new ArrayList<>();

        int bMaxHeight = bitmap.getHeight();
        int bMaxWidth = bitmap.getWidth();

        // A crop qualifies only if it contains cropRect and has no positive-area overlap with any
        // rect in allRects; all other crops go to the fallback list.
        for (CropWindow crop : allCrops) {
            boolean isCutted = false;
            for (Rect r : allRects) {
                if (intersects(crop, r)) {
                    isCutted = true;
                    break;
                }
            }
            if (!isCutted && windowContainsRect(crop, cropRect)) cutCrops.add(crop);
            else uncutCrops.add(crop);
        }

        Config2.logger.log("cut/non-cut crops: " + uncutCrops.size() + ", " + cutCrops.size());
        if (cutCrops.isEmpty()) {
            // With a positive topCropRank, a copy of the first non-qualifying crop is grown to
            // cover cropRect and fitted to the ratio; with 0 the caller gets null.
            if (topCropRank > 0) {
                CropWindow crop = uncutCrops.get(0).copy();

                // extend crops to cropRect
                crop.left = Math.min(crop.left, cropRect.left);
                crop.right = Math.max(crop.right, cropRect.right);
                crop.top = Math.min(crop.top, cropRect.top);
                crop.bottom = Math.max(crop.bottom, cropRect.bottom);


                if (aspectWidth > 0 && aspectHeight > 0) {
                    fixAspectRatio(crop, aspectWidth * 1f / aspectHeight, bMaxWidth, bMaxHeight);
                }

                return crop;
            } else {
                return null;
            }
        }

        // order by crop area, then by shape ratio
        Collections.sort(cutCrops, new Comparator<CropWindow>() {
            @Override
            public int compare(CropWindow t1, CropWindow t2) {
                if (t1.area() < t2.area()) {
                    return -1;
                } else if (t1.area() == t2.area()) {

                    if (t1.ratio() > t2.ratio()) {
                        return -1;
                    } else if (t1.ratio() == t2.ratio()) {
                        return 0;
                    }
                }
                return 1;
            }
        });

        // The pool is the smallest qualifying crops, sized at 40% of them but never fewer than
        // topCropOriginRank. Example: 20 crops with rank 3 give 8, and 5 crops give 3. The
        // best-scoring crop in the pool wins.
        int top = Math.max(topCropOriginRank, (int) (cutCrops.size() * 0.4));
        List<CropWindow> candidates = new ArrayList<>(cutCrops.subList(0, Math.min(top, cutCrops.size())));

        // finally rank by original scores
        Collections.sort(candidates, new Comparator<CropWindow>() {
            @Override
            public int compare(CropWindow t1, CropWindow t2) {
                if (t1.score > t2.score) {
                    return -1;
                } else if (t1.score == t2.score) {

                    return 0;
                }
                return 1;
            }
        });

        // The winner is copied so that fitting its ratio does not change the crop shared with
        // allCrops.
        CropWindow crop = candidates.get(0).copy();

        if (aspectWidth > 0 && aspectHeight > 0) {
            fixAspectRatio(crop, aspectWidth * 1f / aspectHeight, bMaxWidth, bMaxHeight);
        }

        return crop;
    }

    /**
     * Greedy suppression in list order: the head crop is checked against the ratio limit (only
     * when maxRatio > 1) and the area bounds. If kept, every remaining crop whose overlap ratio
     * with it exceeds overlapThresh is removed. The result always has maxCandidates entries when
     * allCrops starts non-empty, padded with the last crop examined, possibly one that was
     * rejected.
     */
    private static List<CropWindow> filterByRatioAndArea(List<CropWindow> allCrops, double overlapThresh, int maxCandidates,
                                                         float maxRatio, float minArea, float maxArea) {

        List<CropWindow> resultCrops = new ArrayList<>();
        if (allCrops == null || allCrops.isEmpty()) return resultCrops;

        CropWindow lastCrop = allCrops.get(0);

        while (allCrops.size() > 0) {
            CropWindow crop = allCrops.get(0);
            lastCrop = crop;

            float aspectRatio = (float) (crop.right - crop.left) / (crop.bottom - crop.top);
            // filter aspect ratio
            if (maxRatio > 1 && (aspectRatio > maxRatio || aspectRatio < 1 / maxRatio)) {
                allCrops.remove(0);
                continue;
            }

            // filter crop area
            float area = (float) (crop.right - crop.left) * (crop.bottom - crop.top);
            if (area < minArea || area > maxArea) {
                allCrops.remove(0);
                continue;
            }

            resultCrops.add(crop);

            // At the cap the method returns before removing the kept crop, so it stays at index 0
            // of allCrops.
            if (resultCrops.size() >= maxCandidates) return resultCrops;

            allCrops.remove(0);

            int r2 = crop.right;
            int l2 = crop.left;
            int b2 = crop.bottom;
            int t2 = crop.top;

            // filter overlapping crops
            int i = 0;
            while (i < allCrops.size()) {

                CropWindow cr = allCrops.get(i);

                int top1 = Math.max(crop.top, cr.top);
                int left1 = Math.max(crop.left, cr.left);
                int bottom1 = Math.min(crop.bottom, cr.bottom);
                int right1 = Math.min(crop.right, cr.right);
                int intersect = Math.max(0, right1 - left1) * Math.max(0, bottom1 - top1);

                int r1 = cr.right;
                int l1 = cr.left;
                int b1 = cr.bottom;
                int t1 = cr.top;

                // overlap ratio > threshold
                if ((double) intersect / ((r1 - l1) * (b1 - t1) + (r2 - l2) * (b2 - t2) - intersect)
                        > overlapThresh) {

                    allCrops.remove(i);
                } else {
                    i++;
                }
            }


        }

        if (resultCrops.size() < maxCandidates) {
            for (int i = resultCrops.size(); i < maxCandidates; i++) {
                resultCrops.add(lastCrop);
            }
        }

        return resultCrops;
    }

    private static float overlapScore(Rect crop, List<Rect> allRects) {
        float score = 0f;
        // With several rects, a rect at least 70% inside adds 1 minus its share, reduced by up to
        // 0.1: 0.9 adds 0.0 and 0.75 adds 0.15. A lesser share adds itself. If every rect is under
        // half inside, the score becomes the rect count. Low scores favour rects that are either
        // well inside or mostly outside.
        if (allRects.size() == 1) {
            score = -overlapRatio(crop, allRects.get(0));
        } else {
            int intact = 0;

            for (Rect r : allRects) {
                float ratio = overlapRatio(crop, r);
                if (ratio < 0.5) {
                    intact += 1;
                }
                if (ratio >= 0.7) {
                    ratio = 1 - ratio;
                    if (ratio > 0) {
                        ratio -= Math.min(ratio, 0.1f);
                    }
                }
                score += ratio;
            }

            if (intact == allRects.size()) {
                score = allRects.size();
            }
        }

        return score;
    }

    private static boolean windowContainsRect(CropWindow crop, Rect rect) {
        return crop.left <= rect.left && crop.right >= rect.right && crop.top <= rect.top && crop.bottom >= rect.bottom;
    }

    private static boolean isCutByRects(CropWindow crop, List<Rect> allRects) {
        if (allRects.isEmpty()) return false;

        boolean inRects = false;

        boolean cutRect = false;
        for (Rect r : allRects) {
            if (windowContainsRect(crop, r)) {
                inRects = true;
                continue;
            }

            if (intersects(crop, r)) {
                cutRect = true;
                break;
            }
        }

        // The scan stops at the first rect that is overlapped but not contained, so later
        // contained rects are not checked.
        return !inRects || cutRect;
    }

    private static double rectArea(Rect r) {
        // The product is computed in int before widening to double.
        return r.width() * r.height();
    }

    private static double centerOffset(CropWindow crop, int maxWidth, int maxHeight) {
        int offsetX = (crop.left + crop.right) / 2 - maxWidth / 2;
        int offsetY = (crop.top + crop.bottom) / 2 - maxHeight / 2;
        // Centres are halved with integer division before the Euclidean distance is taken.
        return Math.sqrt(offsetX * offsetX + offsetY * offsetY);
    }

    private static double centerDistance(CropWindow crop, CropWindow other) {
        int offsetX = (crop.left + crop.right) / 2 - (other.left + other.right) / 2;
        int offsetY = (crop.top + crop.bottom) / 2 - (other.top + other.bottom) / 2;
        return Math.sqrt(offsetX * offsetX + offsetY * offsetY);
    }

    /**
     * Each rect is padded in place: the sides and bottom by ratio times the width or height, and
     * the top by ratio times ratio2 times the height, all clamped to the image. Example: a 100x200
     * rect with (0.2, 3.0) gains 20 per side, 40 at the bottom and 120 on top.
     */
    private static void expandRects(List<Rect> rects, int maxWidth, int maxHeight, double ratio, double ratio2) {
        for (Rect r : rects) {
            int rw = r.width();
            int rh = r.height();
            r.left = Math.max(0, (r.left - (int) (ratio * rw)));
            r.top = Math.max(0, (r.top - (int) (ratio2 * ratio * rh)));
            r.right = Math.min(maxWidth, (r.right + (int) (rw * ratio)));
            r.bottom = Math.min(maxHeight, (r.bottom + (int) (rh * ratio)));
        }
    }

    private static void extendToFeet(List<CropWindow> sortedCropCandidates, int maxWidth, int maxHeight, List<Rect> primaryRects,
                                     int ratioHeight, int ratioWidth) {

        List<Rect> vPrimaryRects = new ArrayList<>();

        for (Rect r : primaryRects) {

            // Only rects more than twice as tall as wide are considered when finding the feet.
            if ((float) r.height() / (float) r.width() > 2f) vPrimaryRects.add(r);
        }

        if (vPrimaryRects.isEmpty()) return;

        int bottomLimit = 0;

        int minHeight = maxHeight;

        for (Rect r : vPrimaryRects) {
            bottomLimit = Math.max(bottomLimit, r.bottom);

            minHeight = Math.min(minHeight, r.height());
        }

        // The limit is the lowest bottom plus 5% of the shortest such rect's height, capped at the
        // image height.
        bottomLimit += (int) (minHeight * 0.05);
        bottomLimit = Math.min(maxHeight, bottomLimit);

        for (int i = 0; i < sortedCropCandidates.size(); i++) {

            CropWindow crop = sortedCropCandidates.get(i);

            int gap = bottomLimit - crop.bottom;
            double ratio = gap * 1.0 / minHeight;
            DetectionConfig.logger.log("foot cut delta, ratio: " + gap + ", " + ratio);

            // Example: minHeight 400, bottomLimit 900 and a crop bottom at 850 give gap 50 and
            // ratio 0.125, so the bottom moves to 900 and the ratio is refitted. A crop still
            // short after refitting stays extended in place and the scan goes on. The first crop
            // that already reaches the limit, is short by a fifth or more, or reaches it after
            // extension is moved to the front, and the scan ends.
            if (gap > 0 && ratio < 0.2) {
                crop.bottom += gap;

                if (ratioHeight > 0 && ratioWidth > 0) {
                    float wantedRatio = ratioWidth * 1f / ratioHeight;
                    fixAspectRatio(crop, wantedRatio, maxWidth, maxHeight);
                }

                gap = bottomLimit - crop.bottom;
                if (gap > 0) continue;
            }

            sortedCropCandidates.remove(i);
            sortedCropCandidates.add(0, crop);
            break;
        }

    }

    /**
     * The window is shifted back inside without resizing; the bottom and right checks come after
     * the top and left ones.
     */
    private static void clampToBounds(CropWindow cw, int bh, int bw) {
        if (cw.top < 0) {
            cw.bottom -= cw.top;
            cw.top = 0;
        }
        if (cw.bottom > bh) {
            cw.top -= (cw.bottom - bh);
            cw.bottom = bh;
        }
        if (cw.left < 0) {
            cw.right -= cw.left;
            cw.left = 0;
        }
        if (cw.right > bw) {
            cw.left -= (cw.right - bw);
            cw.right = bw;
        }
    }

    /**
     * Only overlaps with positive area count, so rects that merely share an edge do not intersect.
     */
    private static boolean intersects(Rect A, Rect B) {
        int top1 = Math.max(A.top, B.top);
        int left1 = Math.max(A.left, B.left);
        int bottom1 = Math.min(A.bottom, B.bottom);
        int right1 = Math.min(A.right, B.right);
        int intersect = Math.max(0, right1 - left1) * Math.max(0, bottom1 - top1);

        return intersect > 0;
    }

    private static boolean intersects(CropWindow cw, Rect cropRect) {
        int top1 = Math.max(cw.top, cropRect.top);
        int left1 = Math.max(cw.left, cropRect.left);
        int bottom1 = Math.min(cw.bottom, cropRect.bottom);
        int right1 = Math.min(cw.right, cropRect.right);
        int intersect = Math.max(0, right1 - left1) * Math.max(0, bottom1 - top1);

        return intersect > 0;
    }

    private static CropWindow cropForRect(int imWidth, int imHeight, int aspectWidth, int aspectHeight, Rect cropRect) {

        // The rect is copied so the caller's rect is not changed when expandRect moves its sides.
        cropRect = new Rect(cropRect);

        int minSize = Math.min(imHeight, imWidth);

        int maxSize = Math.max(imHeight, imWidth);

        int rw = cropRect.height();
        int rh = cropRect.width();

        // rw holds the rect's height and rh its width. The horizontal margin is the smaller of 60%
        // of the rect's shorter side and a third of the spare image width; rects more than three
        // times wider than tall get at least 20% of their width.
        int horizontalDelta = Math.min((int) (Math.min(rw, rh) * 0.6f), (imWidth - rh) / 3);

        if (rh > rw * 3) {
            horizontalDelta = Math.max(horizontalDelta, (int) (rh * 0.2f));
        }
        // Example: in a 1000x800 image, a 200-wide, 300-tall rect gets delta min(120, 266) = 120.
        // cropWidth = max(min(440, 900), 350) = 440.
        int cropWidth = (int) Math.max((int) Math.min(rh + horizontalDelta * 2,
                Math.max(minSize, Math.max(0.9 * imWidth, rh))), imWidth * 0.35f);

        int cropHeight;

        // Rects wider than the image's shorter side get a landscape crop, 0.75 of the width,
        // capped by the image height and by 80% of the longer side. Crops over 90% of the image
        // width use 9/16 of the width instead. Otherwise the height is 4/3 of the width, at least
        // the rect's height and at most the shorter side: 586 in the example.
        if (rh > minSize) {
            cropHeight = Math.min(Math.min(imHeight, (int) (cropWidth * 0.75f)), (int) (maxSize * 0.8f));

            if (cropWidth > imWidth * 0.9) {
                cropHeight = (int) Math.min(imHeight * 0.9, cropWidth * 9 / 16f);
            }
        } else {
            cropHeight = Math.min(Math.max(cropWidth * 4 / 3, rw), (int) (minSize * 1.0));
        }

        int left = (cropWidth - rh) / 2;

        // The example gives vertDelta = (586 - 360) / 4 = 56 and bottom = 586 - 300 - 56 = 230.
        // For rects more than twice as tall as wide, the spare height is split evenly instead.
        int vertDelta = Math.max(0, (int) ((cropHeight - 1.2 * rw) / 4));
        if (rw > 2 * rh) {
            vertDelta = Math.max(0, (cropHeight - rw) / 2);
        }
        int top = Math.min(vertDelta, cropRect.top);
        int bottom = cropHeight - rw - top;

        // A negative bottom pulls the bottom edge up into the rect; that is allowed only for rects
        // at least 1.5 times taller than wide.
        if (rw < 1.5 * rh) {
            bottom = Math.max(0, bottom);
        }

        expandRect(cropRect, imWidth, imHeight,
                left, top,
                left, bottom);

        CropWindow crop = new CropWindow(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, 0, 10);

        float wantedRatio;

        if (aspectWidth > 0 && aspectHeight > 0) {
            wantedRatio = aspectWidth * 1f / aspectHeight;
        } else {
            // Without a target ratio, free ratios outside 0.5..2 are pulled to the nearer limit.
            // In the example 440/586 ≈ 0.75 stays, so the crop is only shifted inside the image.
            float cropRatio = cropWidth * 1f / cropHeight;
            if (cropRatio > 2) {
                wantedRatio = 2;
            } else if (cropRatio < 0.5) {
                wantedRatio = 0.5f;
            } else {
                clampToBounds(crop, imHeight, imWidth);

                return crop;
            }
        }

        fixAspectRatio(crop, wantedRatio, imWidth, imHeight);

        return crop;
    }

    /**
     * This gives the share of B's area that lies inside A, from 0 to 1.
     */
    private static float overlapRatio(Rect A, Rect B) {
        return (float) (Math.max(0, Math.min(A.right, B.right) - Math.max(A.left, B.left))
                * Math.max(0, Math.min(A.bottom, B.bottom) - Math.max(A.top, B.top))) / (B.width() * B.height());
    }
}
