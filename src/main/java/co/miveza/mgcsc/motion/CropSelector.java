/*
 * Picks and reshapes crop windows for composition suggestions. Both entry points run greedy
 * non-maximum suppression over score-ordered candidates, which also drops windows of unwanted
 * shape or size. They then reorder the survivors by score gaps, centring or dimensions, and resize
 * each window around its centre to the requested aspect ratio. Inputs are mutated: suppression
 * removes from the input list, and selectCropsForBitmap edits window coordinates and scores in
 * place.
 */
package co.miveza.mgcsc.motion;

import android.graphics.Bitmap;

import co.miveza.mgcsc.DetectionConfig;
import co.miveza.mgcsc.entities.CropWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CropSelector {
  /**
   * Expects crops ordered by descending score, consumes that list and returns at most N kept
   * windows. A candidate is skipped without suppressing others when targetAspectRatio is above 1
   * and its ratio falls outside [1/target, target], or when its area is below minArea; -1 disables
   * either test. With target 1.7877778 a 400x200 window (2.0) is skipped and a 300x200 one (1.5)
   * passes.
   */
  private static List<CropWindow> nonMaxSuppression(List<CropWindow> crops, double overlapThreshold,
                                                    int N, float targetAspectRatio, float minArea) {
    List<CropWindow> finalCrops = new ArrayList<>();

    while (crops.size() > 0) {
      // Pick top score crop and add
      CropWindow crop = crops.get(0);
      float aspectRatio = (crop.right - crop.left) / (float) (crop.bottom - crop.top);
      if ((targetAspectRatio > 1.f && (aspectRatio > targetAspectRatio || aspectRatio < 1.f / targetAspectRatio)) || (float) (crop.right - crop.left) * (crop.bottom - crop.top) < minArea) {
        crops.remove(0);
        continue;
      }
      finalCrops.add(crop);

      // Breaks before removing the crop from the list, so once N are kept the remaining candidates
      // are left untouched.
      if (finalCrops.size() >= N) { // Max mount of crops we need
        break;
      }

      // Calculate iou with others: 1. crop area, 2. new box size, 3. sum of all crops
      crops.remove(0);
      int lx1 = crop.right;
      int lx0 = crop.left;
      int ly1 = crop.bottom;
      int ly0 = crop.top;
      for (int n = 0; n < crops.size(); ) {
        CropWindow other = crops.get(n);
        final int intersectionTop = Math.max(crop.top, other.top);
        final int intersectionLeft = Math.max(crop.left, other.left);
        final int intersectionBottom = Math.min(crop.bottom, other.bottom);
        final int intersectionRight = Math.min(crop.right, other.right);

        // Intersection width/height, taking into account non-overlapping
        // case
        final int intersectionWidth =
            Math.max(0, intersectionRight - intersectionLeft);
        final int intersectionHeight =
            Math.max(0, intersectionBottom - intersectionTop);

        int intersectionArea = intersectionWidth * intersectionHeight;
        // Example: kept 0,0-100,100 and other 50,0-150,100 overlap by 5000 of a 15000 union, IoU
        // 0.33, so other survives a 0.8 threshold. Only candidates above the threshold are
        // removed, and n stays put after a removal because the next item shifts into slot n.
        double iou = (double) intersectionArea / (
            (other.right - other.left) * (other.bottom - other.top)
                + (lx1 - lx0) * (ly1 - ly0)
                - intersectionArea);
        if (iou > overlapThreshold) {
          crops.remove(n);
          continue;
        }
        n++;
      }
    }
    return finalCrops;
  }

  /**
   * Chooses up to N windows from score-ordered candidates for a w x h image. Positive target sizes
   * trigger re-ranking, centre promotion and aspect reshaping of copies; negative sizes with
   * checkCenter instead favour windows far from centre. Returns the input list when it is empty,
   * and an empty list when suppression keeps nothing.
   */
  public static List<CropWindow> selectCrops(List<CropWindow> inCrops, int targetWinW, int targetWinH,
                                             int w, int h, final int N, boolean checkCenter,
                                             float centerThreshold, float minAreaRatio, boolean retryCrop) {
    if (inCrops.isEmpty()) {
      return inCrops;
    }
    final float targetWinAR = (float) targetWinW / targetWinH;
    // Two factors regarding center / minArea
    float targetAspectRatio = 1.7877778f;
    // The shape filter allows ratios between about 0.56 and 1.79; minArea is a fraction of the
    // image, e.g. 1000x800 with ratio 0.1 gives 80000.
    float minArea = w * (h * minAreaRatio);
    // Taken before suppression empties inCrops: the first window with rank 1, or the top-scored
    // one if none has that rank.
    CropWindow topClear = inCrops.get(0);
    for (CropWindow crop : inCrops) {
      if (crop.rank == 1) {
        topClear = crop;
        break;
      }
    }

    // 2. NMS
    List<CropWindow> crops = nonMaxSuppression(inCrops, 0.8, N, targetAspectRatio, minArea);
    if (crops.isEmpty()) {
      return crops;
    }
    List selectedCrops = new ArrayList<CropWindow>();

    // When a later crop scores within 0.5 of the best but its centre lies more than 11% of the
    // longer image side from an earlier crop's centre (120 px apart in a 1000 px image is 0.12),
    // the best score is zeroed and all suppressed crops return unreshaped; selectedCrops is always
    // empty here, so addAll always runs.
    if (retryCrop) {
      float fundalScore = crops.get(0).score;
      for (int i = 1; i < crops.size(); i++) {
        CropWindow crop1 = crops.get(i);
        if (crop1.score < fundalScore - 0.5f) {
          break;
        }
        for (int j = 0; j < i; j++) {
          CropWindow fundalCrop = crops.get(j);
          double centerDistance = distance(crop1, fundalCrop) / Math.max(h, w);
          if (centerDistance > 0.11f) {
            DetectionConfig.logger.debug("similar-scored crop dist: " + centerDistance);
            crops.get(0).score = 0;

            if (selectedCrops.isEmpty()) {
              selectedCrops.addAll(crops);
            }

            return selectedCrops;
          }
        }
      }
    }

    // Re-rank of a subjective window
    if (targetWinW > 0 && targetWinH > 0) {
      // A rank-1 window beating the top survivor by 2.5 or more takes first place, replacing the
      // last survivor so the count stays the same.
      float diff = topClear.score - crops.get(0).score;
      DetectionConfig.logger.debug("crop score diff: " + diff);
      if (diff >= 2.5f) {
        crops.remove(crops.size() - 1);
        crops.add(0, topClear);
      }
    }

    // 3. Filter center point

    if (checkCenter && targetWinW > 0 && targetWinH > 0 && centerThreshold > 0) {
      // 9% of the longer side, e.g. 90 px for a 1000 px image, checked separately on each axis.
      int threshold = (int) (Math.max(w, h) * 0.09);
      for (int i = 0; i < crops.size(); i++) {
        CropWindow crop = crops.get(i);
        int cx = (crop.left + crop.right) / 2;
        int cy = (crop.top + crop.bottom) / 2;
        boolean isCentered = Math.abs(cx - w / 2) <= threshold && Math.abs(cy - h / 2) <= threshold;
        if (isCentered) {
          continue;
        }
        DetectionConfig.logger.debug("crop index2: " + i);
        // Only the first off-centre window is considered: if it is already the top window nothing
        // changes, otherwise it is promoted when its score is within centerThreshold of the top
        // one.
        if (i == 0)
          break;

        float diff = crops.get(0).score - crops.get(i).score;
        DetectionConfig.logger.debug("crop score diff2: " + diff);
        if (diff <= centerThreshold) {
          crops.remove(i);
          crops.add(0, crop);
        }
        break;
      }
    }

    // With negative target sizes, crops sort farthest-from-centre first, then the first one
    // scoring within centerThreshold of the pre-sort top crop moves to the front.
    if (checkCenter && targetWinW < 0 && targetWinH < 0 && centerThreshold > 0) {
      CropWindow topScore = crops.get(0);

      Collections.sort(crops, new Comparator<CropWindow>() {
        @Override
        public int compare(CropWindow crop1, CropWindow crop2) {
          if (distanceToCenter(crop1, w, h) > distanceToCenter(crop2, w, h)) {
            return -1;
          }
          if (distanceToCenter(crop1, w, h) == distanceToCenter(crop2, w, h)) {
            return 0;
          }
          return 1;
        }
      });

      for (int i = 0; i < crops.size(); i++) {
        CropWindow crop = crops.get(i);
        float diff = topScore.score - crop.score;
        if (diff <= centerThreshold) {
          DetectionConfig.logger.debug("crop index3: " + i);
          DetectionConfig.logger.debug("crop score diff3: " + diff);
          crops.remove(i);
          crops.add(0, crop);
          break;
        }
      }
    }

    // 4. Change aspect ratio and crop layout (central)
    if (targetWinW > 0 && targetWinH > 0) {
      for (CropWindow crop : crops) {
        // Works on a copy, so windows in the input keep their coordinates.
        CropWindow selectedCrop = crop.copy();
        float cropW = selectedCrop.right - selectedCrop.left;
        float cropH = selectedCrop.bottom - selectedCrop.top;
        float ar = cropW / cropH;
        if (Math.abs(ar - targetWinAR) > 0.001) {
          float l, t, winH, winW;
          // The window is resized around its centre, keeping its height when it fits. Example:
          // 400x400 crop, 16:9 target, w 600: winW 600, winH 337, t 31, l -100, so the window
          // grows to 600 wide and shrinks to 338 tall. Math.round yields an int, so /2 truncates.
          if (targetWinAR > ar) { // re-crop image vertically
            winW = Math.min(w, (int) (cropH * targetWinAR));
            winH = (int) (winW / targetWinAR);
            t = Math.round(cropH - winH) / 2;
            l = Math.round(cropW - winW) / 2;
          } else { // re-crop image horizontally
            // Crops wider than the target keep their width instead, with the new height capped by
            // h.
            winH = Math.min(h, (int) (cropW / targetWinAR));
            winW = (int) (winH * targetWinAR);
            t = Math.round(cropH - winH) / 2;
            l = Math.round(cropW - winW) / 2;
          }
          selectedCrop.top += t;
          selectedCrop.bottom -= t;
          selectedCrop.left += l;
          selectedCrop.right -= l;
        }
        selectedCrops.add(selectedCrop);
      }
    }

    // Without positive target sizes nothing was reshaped, so the re-ranked crops are returned as
    // they are.
    if (selectedCrops.isEmpty()) {
      selectedCrops.addAll(crops);
    }

    return selectedCrops;
  }


  /**
   * Bitmap variant: suppression is looser for wide frames with no target window, the three leading
   * survivors are reordered by size, and scores are rewritten to descend in the new order. It
   * needs N of at least 3 and needs suppression to keep N windows, since it indexes the top three
   * and the range 3..N. Windows are edited in place and clamped to the bitmap.
   */
  public static List<CropWindow> selectCropsForBitmap(List<CropWindow> inCrops, int targetWinW, int targetWinH,
                                                      Bitmap bitmap, final int N) {
    if (inCrops.isEmpty()) {
      return inCrops;
    }

    // 2. NMS
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    float ar = (float) w / h;
    double overlapThreshold = 0.8;
    // Example: a 1600x1000 bitmap (1.6) with no target window uses 0.65, so more overlapping
    // windows are dropped.
    if (!(targetWinH > 0 && targetWinW > 0)) {
      if (ar >= 1.4) {
        overlapThreshold = 0.65;
      }
    }

    float targetAspectRatio = -1;
    // Only when both target sizes are negative are windows beyond 2.2:1 either way dropped;
    // otherwise -1 disables the shape test, and minArea -1 disables the area test.
    if (targetWinH < 0 && targetWinW < 0) {
      targetAspectRatio = 2.2f;
    }
    float minArea = -1;
    List<CropWindow> crops = nonMaxSuppression(inCrops, overlapThreshold, N, targetAspectRatio, minArea);


    // 2. Re-ranking
    List<CropWindow> crop3 = new ArrayList<>(crops.subList(0, 3));
    // Portrait or near-square bitmaps (ratio below 1.3) order the three by height then width,
    // largest first; wider ones order by width then height.
    Collections.sort(crop3, ar < 1.3 ? new Comparator<CropWindow>() {
      @Override
      public int compare(CropWindow crop1, CropWindow crop2) {
        if (crop1.bottom - crop1.top > crop2.bottom - crop2.top) {
          return -1;
        } else if (crop1.bottom - crop1.top == crop2.bottom - crop2.top) {
          if (crop1.right - crop1.left > crop2.right - crop2.left) {
            return -1;
          } else if (crop1.right - crop1.left == crop2.right - crop2.left) {
            return 0;
          }
        }
        return 1;
      }
    } : new Comparator<CropWindow>() {
      @Override
      public int compare(CropWindow crop1, CropWindow crop2) {
        if (crop1.right - crop1.left > crop2.right - crop2.left) {
          return -1;
        } else if (crop1.right - crop1.left == crop2.right - crop2.left) {
          if (crop1.bottom - crop1.top > crop2.bottom - crop2.top) {
            return -1;
          } else if (crop1.bottom - crop1.top == crop2.bottom - crop2.top) {
            return 0;
          }
        }
        return 1;
      }
    });

    // Hold back the last of the sorted three and re-insert it by score
    CropWindow lowestMgcCrop = crop3.remove(crop3.size() - 1);
    // The first two swap when the second scores higher by more than 1, or, for closer scores, when
    // it leads by more than 0.5 and the top suppressed score rounds to an odd number.
    if (Math.abs(crop3.get(0).score - crop3.get(1).score) > 1.0
        ? crop3.get(0).score < crop3.get(1).score
        : crop3.get(0).score < crop3.get(1).score - 0.5 && Math.round(crops.get(0).score) % 2 == 1) {
      Collections.swap(crop3, 0, 1);
    }
    crop3.addAll(crops.subList(3, N));
    // The held-back window goes before the first later window scoring below it, or at index 1 if
    // none does, so the list again holds N windows.
    int idx = 1;
    for (int i = 1; i < crop3.size(); i++) {
      if (crop3.get(i).score < lowestMgcCrop.score) {
        idx = i;
        break;
      }
    }
    crop3.add(idx, lowestMgcCrop);

    // Scores are sorted and written back largest first, so the order stays as arranged while
    // scores descend, e.g. [5, 7, 6] becomes [7, 6, 5].
    float[] scores = new float[N];
    for (int i = 0; i < N; i++) {
      scores[i] = crop3.get(i).score;
    }
    Arrays.sort(scores);
    for (int i = 0; i < N; i++) {
      crop3.get(i).score = scores[N - 1 - i];
    }

    // Same centred reshaping as selectCrops, but applied to the windows themselves and followed by
    // clamping to the bitmap.
    if (targetWinW > 0 && targetWinH > 0) {
      int ymax = bitmap.getHeight();
      int xmax = bitmap.getWidth();
      for (CropWindow crop : crop3) {
        float cropW = crop.right - crop.left;
        float cropH = crop.bottom - crop.top;
        float cropAR = cropW / cropH;
        float targetWinAR = (float) targetWinW / targetWinH;
        if (Math.abs(cropAR - targetWinAR) > 0.001) {
          float l, t;
          float winH, winW;
          if (targetWinAR > cropAR) { // re-crop image vertically
            winW = Math.min(xmax, (int) (cropH * targetWinAR));
            winH = (int) (winW / targetWinAR);
            t = Math.round(cropH - winH) / 2;
            l = Math.round(cropW - winW) / 2;
          } else { // re-crop image horizontally
            winH = Math.min(ymax, (int) (cropW / targetWinAR));
            winW = (int) (winH * targetWinAR);
            t = Math.round(cropH - winH) / 2;
            l = Math.round(cropW - winW) / 2;
          }
          crop.top += t;
          crop.bottom -= t;
          crop.left += l;
          crop.right -= l;
          boundingCropWindow(crop, ymax, xmax);
        }
      }
    }

    return crop3;
  }

  /**
   * Reshapes one window in place to targetWinAR with the same centred rules as the selection
   * methods, then shifts it back inside xmax by ymax.
   */
  public static void adjustToAspect(CropWindow crop, float targetWinAR, int xmax, int ymax) {
    float cropW = crop.right - crop.left;
    float cropH = crop.bottom - crop.top;
    float cropAR = cropW / cropH;
    if (Math.abs(cropAR - targetWinAR) > 0.001) {
      float l, t;
      float winH, winW;
      if (targetWinAR > cropAR) { // re-crop image vertically
        winW = Math.min(xmax, (int) (cropH * targetWinAR));
        winH = (int) (winW / targetWinAR);
        t = Math.round(cropH - winH) / 2;
        l = Math.round(cropW - winW) / 2;
      } else { // re-crop image horizontally
        winH = Math.min(ymax, (int) (cropW / targetWinAR));
        winW = (int) (winH * targetWinAR);
        t = Math.round(cropH - winH) / 2;
        l = Math.round(cropW - winW) / 2;
      }
      crop.top += t;
      crop.bottom -= t;
      crop.left += l;
      crop.right -= l;
      boundingCropWindow(crop, ymax, xmax);
    }
  }

  /**
   * Shifts rather than shrinks: a window with top -20 and bottom 300 becomes 0 to 320, keeping its
   * height; each axis checks its low edge first.
   */
  private static void boundingCropWindow(CropWindow crop, int ymax, int xmax) {
    if (crop.top < 0) {
      crop.bottom -= crop.top;
      crop.top = 0;
    }
    if (crop.bottom > ymax) {
      crop.top -= (crop.bottom - ymax);
      crop.bottom = ymax;
    }
    if (crop.left < 0) {
      crop.right -= crop.left;
      crop.left = 0;
    }
    if (crop.right > xmax) {
      crop.left -= (crop.right - xmax);
      crop.right = xmax;
    }
  }

  /**
   * Euclidean distance between window centres, with centres truncated to whole pixels by integer
   * division.
   */
  private static double distance(CropWindow crop1, CropWindow crop2) {
    int centerX1 = (crop1.left + crop1.right) / 2;
    int centerY1 = (crop1.top + crop1.bottom) / 2;
    int centerX2 = (crop2.left + crop2.right) / 2;
    int centerY2 = (crop2.top + crop2.bottom) / 2;
    int distanceX = centerX1 - centerX2;
    int distanceY = centerY1 - centerY2;
    return Math.sqrt(distanceX * distanceX + distanceY * distanceY);
  }

  /**
   * Same measure against the image centre w/2, h/2; used by the far-from-centre sort.
   */
  private static double distanceToCenter(CropWindow crop, int w, int h) {
    int centerX = w / 2;
    int centerY = h / 2;
    int cropX = (crop.left + crop.right) / 2;
    int cropY = (crop.top + crop.bottom) / 2;
    int distanceX = cropX - centerX;
    int distanceY = cropY - centerY;
    return Math.sqrt(distanceX * distanceX + distanceY * distanceY);
  }
}
