/*
 * Turns a bitmap and its clicks into the two inputs of a 400x400 model: a channel-last image and a
 * five-channel click map. preprocess hands the bitmap and clicks to ZoomTransform.transform and
 * reorders the image from channel-first to channel-last. It packs the transformed clicks with
 * get_points_nd into rows of positives then negatives padded with -1, and passes them to
 * get_coord_features. That method picks one of three branches in _get_coord_features, each ending
 * in get_distance_maps, which turns a row's positive and negative halves into one distance or disk
 * channel apiece. The methods share no fields, but two split helpers write into the arrays passed
 * to them.
 */
package com.android.srib.is;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

public class Preprocess {
    private static final String TAG = "Preprocess";

    /**
     * Runs the whole pipeline for one image and returns {float[1][400][400][3] image,
     * float[1][400][400][5] coordinate features}. Both sizes are fixed at 400, so the transformed
     * image must be at least 1x3x400x400 and get_points_nd must return at least one row, or the
     * indexing below throws.
     */
    public static Object[] preprocess(Click[][] clicks, ZoomTransform transform, Bitmap image, Context context) {
        int width = image.getWidth();
        int height = image.getHeight();

        android.util.Log.i("jdoe", "Preprocess bitmap input : " + image.getWidth() + "," + image.getHeight());

        // Get ARGB pixels
        int[] argb = new int[width * height];
        image.getPixels(argb, 0, width, 0, 0, width, height);

        // Apply ZoomTransform
        Object[] transformed_data = ZoomTransform.transform(transform, image, clicks, context);
        // Element 0 is read as a channel-first array [batch][channel][row][col], as the loop below
        // indexes it; element 1 replaces the caller's clicks for every later step.
        float[][][][] image_transformed = (float[][][][]) transformed_data[0];
        Click[][] clicks_transformed = (Click[][]) transformed_data[1];

        float[][][][] image_transformed_nhwc = new float[1][400][400][3];

        // NCHW -> NHWC
        for (int i = 0; i < image_transformed_nhwc.length; i++) {
            for (int j = 0; j < 400; j++) {
                for (int k = 0; k < 400; k++) {
                    for (int l = 0; l < 3; l++) {
                        // Output pixel (j, k) channel l comes from input channel l at the same row
                        // and column, so only channels 0..2 and a 400x400 window of the
                        // transformed image are read.
                        image_transformed_nhwc[i][j][k][l] = image_transformed[i][l][j][k];
                    }
                }
            }
        }


        // Get points and reorder
        ArrayList points_nd = get_points_nd(clicks_transformed);
        ArrayList first_row = (ArrayList) points_nd.get(0);
        // Every row from get_points_nd has the same length, twice packing_factor, so the first
        // row's size fixes num_points.
        int num_points = first_row.size();

        // Only batch row 0 is kept; with several click lists the later rows are not copied.
        float[][][] reordered_points = new float[1][num_points][3];
        for(int i=0; i < reordered_points.length; i++)
        {
            for (int j = 0; j < num_points; j++)
            {
                for (int k = 0; k < 3; k++)
                {
                    reordered_points[i][j][k] = ((float[]) ((ArrayList) points_nd.get(i)).get(j))[k];
                }
            }
        }

        // Generate coordinate features
        float[][][][] coordinate_features = get_coord_features(reordered_points, new int[]{1, 400, 400, 3}, 3, true, -1, new int[]{8, 3});

        // With encoding_radius -1 and {8, 3} non-null, the two-thread branch runs: channels 1-2
        // are disks of radius 3 around positive clicks with index 1 or more and around all
        // negative clicks, channel 3 is radius-8 disks around positive clicks with index 0, and
        // channel 4 is all zero because group 0 never receives a negative point.
        return new Object[]{image_transformed_nhwc, coordinate_features};
    }

    /**
     * Builds one list per click list: its positive clicks as {coords[0], coords[1], indx} padded
     * with {-1, -1, -1} up to packing_factor, then its negative clicks padded the same way.
     * Example: two positive clicks and one negative give packing_factor 2 and the row [p1, p2, n1,
     * pad].
     */
    public static ArrayList<ArrayList<float[]>> get_points_nd(Click[][] clicks_lists) {
        ArrayList<ArrayList<float[]>> points_nd = new ArrayList<>();

        // Find total positive and negative points
        int total_pos_points = 0;
        for (Click[] row : clicks_lists) {
            for (Click click : row) {
                if (click.is_positive) total_pos_points++;
            }
        }
        int total_neg_points = 0;
        for (Click[] row : clicks_lists) {
            for (Click click : row) {
                if (!click.is_positive) total_neg_points++;
            }
        }

        // The counts are summed over all lists, not per list, so every row gets the same length;
        // the floor of 1 turns an input with no clicks into the row [pad, pad] instead of an empty
        // row.
        int packing_factor = Math.max(1, Math.max(total_pos_points, total_neg_points));

        for (Click[] clicks_list : clicks_lists) {
            ArrayList<float[]> positive_points = new ArrayList<>();
            ArrayList<float[]> negative_points = new ArrayList<>();

            // Positive points
            for (Click click : clicks_list) {
                if (click.is_positive) {
                    positive_points.add(new float[]{click.coords[0], click.coords[1], click.indx});
                }
            }
            int num_pos = positive_points.size();
            for (int i = 0; i < packing_factor - num_pos; i++) {
                positive_points.add(new float[]{-1, -1, -1}); // Add padding
            }

            // Negative points
            for (Click click : clicks_list) {
                if (!click.is_positive) {
                    negative_points.add(new float[]{click.coords[0], click.coords[1], click.indx});
                }
            }
            int num_neg = negative_points.size();
            for (int i = 0; i < packing_factor - num_neg; i++) {
                negative_points.add(new float[]{-1, -1, -1}); // Add padding
            }

            // Positives come first so later steps can split each row at its midpoint into a
            // positive half and a negative half.
            ArrayList<float[]> points_nd_1 = new ArrayList<>();
            points_nd_1.addAll(positive_points);
            points_nd_1.addAll(negative_points);

            points_nd.add(points_nd_1);
        }
        return points_nd;
    }

    /**
     * Copies _get_coord_features into the fixed [1][400][400][5] layout; the inner result needs at
     * least four channels and 400x400 pixels in batch 0, and any fifth or later channel is
     * dropped.
     */
    public static float[][][][] get_coord_features(float[][][] points, int[] shape, float norm_radius,
                                                 boolean use_disks, float encoding_radius, int[] num_multiclick_for_sfcs) {

        float[][][][] coordinate_features = new float[1][400][400][5];
        float[][][][] coord_features = _get_coord_features(points, shape, norm_radius, use_disks, encoding_radius, num_multiclick_for_sfcs);

        // Channel 0 stays zero; the computed maps go into channels 1..4
        for (int i = 0; i < 400; i++) {
            for (int j = 0; j < 400; j++) {
                for( int k = 1; k < 5; k++) {
                    coordinate_features[0][i][j][k] = coord_features[0][i][j][k-1];
                }
            }
        }

        return coordinate_features;
    }

    /**
     * Chooses how points are grouped before distance encoding: a positive encoding_radius sends
     * index-0 clicks to a group with that radius and the rest to one with norm_radius; otherwise a
     * non-null num_multiclick_for_sfcs splits clicks into two index groups, each with its own
     * radius; otherwise all points form one group with norm_radius.
     */
    public static float[][][][] _get_coord_features(float[][][] _points, int[] shape, float norm_radius, boolean use_disks, float encoding_radius, int[] num_multiclick_for_sfcs) {

        android.util.Log.i("Preprocess", "get_coord_features _points: " + _points.length + "," + _points[0].length+ "," + _points[0][0].length);

        if (encoding_radius > 0) {

            Object[] result = split_points_by_order(_points);
            float[][][] pos_points = (float[][][]) result[0];
            float[][][] neg_points = (float[][][]) result[1];

            // Both arrays keep the original slot layout with -1 in emptied slots, so each still
            // has the positive and negative halves get_distance_maps splits on.
            float[][][][] pos_clf_clks = get_distance_maps(pos_points, shape, norm_radius, use_disks);
            float[][][][] neg_clf_clks = get_distance_maps(neg_points, shape, encoding_radius, use_disks);

            // Each map has two channels, so the combined array holds four: positive and negative
            // channels for clicks with nonzero index, then the same two for index-0 clicks.
            int pos_N = pos_clf_clks[0][0][0].length;
            int neg_N = neg_clf_clks[0][0][0].length;
            int Batch = pos_clf_clks.length;
            int Height = pos_clf_clks[0].length;
            int Width = pos_clf_clks[0][0].length;
            float[][][][] combined_features = new float[Batch][Height][Width][pos_N + neg_N];

            // Combine pos_clf_clks and neg_clf_clks into combined_features
            for (int i = 0; i < Batch; i++) {
                for (int j = 0; j < Height; j++) {
                    for (int k = 0; k < Width; k++) {
                        for (int l = 0; l < pos_N; l++) {
                            combined_features[i][j][k][l] = pos_clf_clks[i][j][k][l];
                        }
                        for (int l = 0; l < neg_N; l++) {
                            combined_features[i][j][k][l + pos_N] = neg_clf_clks[i][j][k][l];
                        }
                    }
                }
            }
            return combined_features;
        } else if (num_multiclick_for_sfcs != null) {

            // Returns [group][batch][slot][3]; group 0 has 2 × 2 slots and group 1 has twice
            // num_points slots after -1 is replaced. The entries of num_multiclick_for_sfcs serve
            // below only as each group's radius.
            float[][][][] split_by_order = split_points_by_order_new(_points, new int[]{2, -1});

            // Use separate threads for each computation
            final Object[] results = new Object[2];
            // Each thread reads only its own group and writes only its own slot of results; the
            // joins below make those writes visible before results is read.
            Thread thread1 = new Thread() {
                public void run() {
                    results[0] = get_distance_maps(split_by_order[0], shape, num_multiclick_for_sfcs[0], use_disks);
                }
            };

            Thread thread2 = new Thread() {
                public void run() {
                    results[1] = get_distance_maps(split_by_order[1], shape, num_multiclick_for_sfcs[1], use_disks);
                }
            };

            thread1.start();
            thread2.start();

            // Wait for threads to finish
            try {
                thread1.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                thread2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Combine the results from both threads
            float[][][][] pos_clf_maps = (float[][][][]) results[0];
            // pos_clf_maps holds group 0's maps and neg_clf_maps holds group 1's.
            float[][][][] neg_clf_maps = (float[][][][]) results[1];

            // Determine shapes of pos_clf_maps and neg_clf_maps
            int pos_N = pos_clf_maps[0][0][0].length;
            int neg_N = neg_clf_maps[0][0][0].length;
            int Batch = neg_clf_maps.length;
            int Height = neg_clf_maps[0].length;
            int Width = neg_clf_maps[0][0].length;

            float[][][][] combined_features = new float[Batch][Height][Width][pos_N + neg_N];

            // neg_clf_maps goes first, pos_clf_maps after it
            for (int i = 0; i < Batch; i++) {
                for (int j = 0; j < Height; j++) {
                    for (int k = 0; k < Width; k++) {
                        for (int l = 0; l < neg_N; l++) {
                            combined_features[i][j][k][l] = neg_clf_maps[i][j][k][l];
                        }
                        for (int l = 0; l < pos_N; l++) {
                            combined_features[i][j][k][l + neg_N] = pos_clf_maps[i][j][k][l];
                        }
                    }
                }
            }

            return combined_features;
        } else {
            return get_distance_maps(_points, shape, norm_radius, use_disks);
        }
    }

    /**
     * Splits points into two arrays of the same shape: every slot whose index (element 2) is 0 is
     * copied to the second array and set to -1 in the first, and all other slots of the second
     * array stay -1. The first array returned is the caller's own points, changed in place.
     */
    private static Object[] split_points_by_order(float[][][] points) {

        String pointsStr = "";
        String posStr = "";
        String negStr = "";

        for (int i = 0; i < points.length; i++) {
            for (int j = 0; j < points[0].length; j++) {
                for (int k = 0; k < points[0][0].length; k++) {
                    pointsStr += points[i][j][k] + ", ";
                }
            }
        }

        // In every row the middle slot, which for rows from get_points_nd is the first negative
        // slot, gets index 1.0 before the mask is built, so it is never moved to the second array;
        // with 4 slots this is slot 2.
        for (int i = 0; i < points.length; i++) {
            int middle = points[0].length / 2;
            points[i][middle][2] = (float) 1.0;
        }

        float[][][] neg_points = new float[points.length][points[0].length][points[0][0].length];

        // Initialize neg_points with -1.0
        for (int i = 0; i < neg_points.length; i++) {

            for (int j = 0; j < neg_points[i].length; j++) {
                for(int k=0; k<neg_points[i][j].length; k++){
                    neg_points[i][j][k] = (float) -1.0;
                }

            }
        }
        boolean[][] first_click_mask = new boolean[points.length][points[0].length];

        for (int i = 0; i < first_click_mask.length; i++) {
            for (int j = 0; j < first_click_mask[i].length; j++) {
                first_click_mask[i][j] = (points[i][j][2] == 0);
                android.util.Log.i("Preprocess", "first_click_mask[i][j] : " + first_click_mask[i][j]);
            }
        }

        for (int i = 0; i < first_click_mask.length; i++) {
            for(int j=0; j<first_click_mask[i].length; j++){
                if (first_click_mask[i][j]) {
                    for(int k=0; k<points[i][j].length; k++){
                        neg_points[i][j][k] = points[i][j][k];
                        points[i][j][k] = (float) -1.0;
                    }
                }
            }
        }


        for (int i = 0; i < points.length; i++) {
            for (int j = 0; j < points[0].length; j++) {
                for (int k = 0; k < points[0][0].length; k++) {
                    posStr += points[i][j][k] + ", ";
                }

            }
        }

        for (int i = 0; i < neg_points.length; i++) {
            for (int j = 0; j < neg_points[0].length; j++) {
                for (int k = 0; k < neg_points[0][0].length; k++) {
                    negStr += neg_points[i][j][k] + ", ";
                }
            }
        }

        android.util.Log.d(TAG, "Split points by order input : " + pointsStr);
        android.util.Log.d(TAG, "Split points by order output1 : " + posStr);
        android.util.Log.i(TAG, "Split points by order output2 : " + negStr);

        return new Object[]{points, neg_points};
    }

    /**
     * Sorts points into groups by index: index g below the group count goes to group g, a higher
     * index or a negative click with index 0 goes to the last group, and -1 padding is dropped.
     * Each group row has k positive slots then k negative slots, k taken from
     * num_multiclick_for_sfc, all first set to -1.
     */
    private static float[][][][] split_points_by_order_new(float[][][] points, int[] num_multiclick_for_sfc) {

        android.util.Log.i(TAG, "split_points_by_order input : " + points.length + "," + points[0].length + "," + points[0][0].length);
        String pointsStr = "";

        for (int i = 0; i < points.length; i++) {
            for (int j = 0; j < points[0].length; j++) {
                for (int k = 0; k < points[0][0].length; k++) {
                    pointsStr += points[i][j][k] + ", ";
                }
            }
        }

        int num_groups = num_multiclick_for_sfc.length;
        int bs = points.length;
        // Positives fill the first half of each row and negatives the second, so half the row
        // length is both the slots per half and the boundary that marks a point as negative.
        int num_points = points[0].length / 2;

        android.util.Log.i(TAG, "num_groups, bs, num_points : " + num_groups + "," + bs + "," + num_points);

        float[][][][] clf_points = new float[num_groups][bs][][];

        // A non-positive entry means as many slots as the input has per half and is written back
        // into the caller's array; with {2, -1} and 4 slots per half it becomes {2, 4}.
        for (int i = 0; i < num_multiclick_for_sfc.length; i++) {
            if (num_multiclick_for_sfc[i] <= 0) {
                num_multiclick_for_sfc[i] = num_points;
            }
        }

        for (int j = 0; j < num_multiclick_for_sfc.length; j++) {
            int k = num_multiclick_for_sfc[j];
            for (int i = 0; i < bs; i++) {
                clf_points[j][i] = new float[k * 2][3];
                for (int f = 0; f < k * 2; f++) {
                    for (int g = 0; g < 3; g++) {
                        clf_points[j][i][f][g] = -1.0f;
                    }
                }
            }
        }

        // Negative points of each group are written after its first k slots
        int[][][] counters = new int[bs][num_groups][2];
        // counters[b][g][0] is the next free positive slot, starting at 0, and counters[b][g][1]
        // the next free negative slot, starting at k; each stored point advances one of them by
        // one.
        for (int j = 0; j < num_multiclick_for_sfc.length; j++) {
            int k = num_multiclick_for_sfc[j];
            for (int i = 0; i < counters.length; i++) {
                counters[i][j][1] = k;
            }
        }

        for (int i = 0; i < bs; i++) {
            for (int j = 0; j < num_points * 2; j++) {
                float[] point = points[i][j];
                // The index is cut to int; padding carries -1 and is skipped on the next line.
                int group_id = (int) point[2];

                if (group_id < 0) continue;

                int is_negative = j >= num_points ? 1 : 0;

                android.util.Log.i(TAG, "is_negative: " + is_negative);

                // With two groups: a positive click with index 0 stays in group 0, index 1 or 5
                // goes to group 1, and a negative click with index 0 or 1 also goes to group 1, so
                // group 0's negative slots stay -1.
                if (group_id >= num_groups || group_id == 0 && is_negative == 1) {
                    group_id = num_groups - 1;
                }

                int indx = counters[i][group_id][is_negative]++;

                // The slot stores the input's own float[3], not a copy.
                clf_points[group_id][i][indx] = point;
            }
        }

        android.util.Log.i(TAG, "Split points by order input : " + pointsStr);
        android.util.Log.i(TAG, "Split points by order output1 : ");
        android.util.Log.i(TAG, "Split points by order output2 : ");

        return clf_points;
    }

    /**
     * For a row whose first half is positive points and second half negative, builds one map per
     * half over shape[1] × shape[2] pixels from each pixel's squared distance to the nearest point
     * of that half: a 0/1 disk when use_disks is set, otherwise tanh(2 × distance / norm_radius).
     * Only batch 0 of points is read, and an even point count gives float[1][rows][cols][2], with
     * channel 0 for positives and channel 1 for negatives.
     */
    public static float[][][][] get_distance_maps(float[][][] points, int[] shape, float norm_radius, boolean use_disks){
        long start = System.currentTimeMillis();
        android.util.Log.i(TAG, "norm_radius : " + norm_radius + ",use_disks :" + use_disks);
        android.util.Log.i(TAG, "get_distance_maps : " +  points.length + "," + points[0].length + "," + points[0][0].length);

        int num_points = points[0].length / 2;
        float[][] points_1 = new float[points[0].length][2];

        // Copy points from shape [1, N, 3] to shape [N, 2]
        for (int i = 0; i < points_1.length; i++) {
            for (int j = 0; j < points_1[0].length; j++) {
                points_1[i][j] = points[0][i][j];
            }
        }
        int[] points_shape = {points_1.length, points_1[0].length};
        android.util.Log.d(TAG, "points_shape : " + Arrays.toString(points_shape));

        // Only shape[1] and shape[2] are used; a point's element 0 is compared with row numbers
        // and element 1 with column numbers.
        int rows = shape[1];
        int cols = shape[2];

        float[] points_max_values = new float[points_1.length];
        for (int i = 0; i < points_1.length; i++) {
            points_max_values[i] = Math.max(points_1[i][0], points_1[i][1]);
        }
        boolean[] is_padding = new boolean[points_max_values.length];
        for (int i = 0; i < points_1.length; i++) {
            // A point counts as padding when both coordinates are below 0. This covers the -1
            // padding but not a click exactly at (0, 0).
            is_padding[i] = points_max_values[i] < 0.0f;
        }


        float[][] coord_rows = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                coord_rows[i][j] = (float) i;
            }
        }

        float[][] coords_cols = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                coords_cols[i][j] = (float) j;
            }
        }

        float[][][][] coords_2d = new float[1][2][][];
        coords_2d[0][0] = coord_rows;
        coords_2d[0][1] = coords_cols;

        android.util.Log.d(TAG, "coord_rows[1][0]: " + coord_rows[1][0]);
        android.util.Log.d(TAG, "Point size = " + points_shape[0]);
        android.util.Log.d(TAG, "Rows , Cols -> " + " rows " + rows + " cols = " + " " + cols);


        int N = points_shape[0];
        float[][][][] coords = new float[N][2][rows][cols];
        for (int i = 0; i < coords.length; i++) {
            for (int j = 0; j < coords[0].length; j++) {
                for(int k=0; k<coords[0][0].length; k ++){
                    for(int l=0; l<coords[0][0][0].length; l++){
                        coords[i][j][k][l] = coords_2d[0][j][k][l];
                    }
                }
            }
        }

        float[][][][] points_reshaped = new float[points_shape[0]][points_shape[1]][1][1];
        for(int i=0; i<points_shape[0]; i++){
            for (int j=0; j<points_shape[1]; j++){
                points_reshaped[i][j][0][0] = points_1[i][j];
            }

        }

        for (int i = 0; i < coords.length; i++) {
            for (int j = 0; j < coords[0].length; j++) {
                for (int k = 0; k < coords[0][0].length; k++) {
                    for (int l = 0; l < coords[0][0][0].length; l++) {
                        // Afterwards coords[n][0] holds (row − point row)² and coords[n][1] holds
                        // (col − point col)², each difference divided by norm_radius first when
                        // use_disks is false. Example: pixel (5, 7), point (3, 4) and use_disks
                        // true give 4 and 9, summed to 13 below.
                        coords[i][j][k][l] -= (points_reshaped[i][j][0][0]);

                        if (!use_disks) {
                            coords[i][j][k][l] /= norm_radius;
                        }

                        coords[i][j][k][l] = coords[i][j][k][l] * coords[i][j][k][l];
                    }
                }
            }
        }

        int Batch = coords.length;
        int Height = coords[0][0].length;
        int Width = coords[0][0][0].length;
        int channel = 1;

        // Squared distance: sum over row and column components
        float[][][][] coords_reshaped = new float[Batch][channel][Height][Width];
        for (int i = 0; i < coords_reshaped.length; i++) {
            for (int j = 0; j < coords_reshaped[0].length; j++) {
                for (int k = 0; k < coords_reshaped[0][0].length; k++) {
                    for (int l = 0; l < coords_reshaped[0][0][0].length; l++) {
                        coords_reshaped[i][j][k][l] = coords[i][0][k][l] + coords[i][1][k][l];
                    }
                }
            }
        }


        ArrayList<Integer> padding_indices = new ArrayList<>();
        for (int i = 0; i < is_padding.length; i++) {
            if (is_padding[i]) {
                padding_indices.add(i);
            }
        }
        int Channels = coords_reshaped[0].length;
        Height = coords_reshaped[0][0].length;
        Width = coords_reshaped[0][0][0].length;
        int size_of_padding_indices = padding_indices.size();

        // Padding points get a huge distance so they never win the minimum
        float tau = 1000000.0f;
        float[][][][] padding_coords = new float[size_of_padding_indices][Channels][Height][Width];
        for (int i = 0; i < size_of_padding_indices; i++) {
            for (int j = 0; j < Channels; j++) {
                for (int k = 0; k < Height; k++) {
                    for (int l = 0; l < Width; l++) {
                        padding_coords[i][j][k][l] = tau;
                    }
                }
            }
        }
        int counter = 0;
        for (int index : padding_indices) {
            // Each padding point's map is replaced by a 1e6 map, so it ends up as the minimum only
            // when its half has no real point; then the disk test gives 0 and tanh(2 × 1000)
            // rounds to 1.
            coords_reshaped[index] = padding_coords[counter++];
        }

        // Maps are cut into consecutive runs of num_points; an even count gives two runs, the
        // positive half and the negative half.
        int Grps = coords_reshaped.length/num_points;
        float[][][][][] coords_eshaped1 = new float[Grps][num_points][1][rows][cols];
        for (int i = 0; i < Grps; i++) {
            for (int j = 0; j < num_points; j++) {
                coords_eshaped1[i][j] = coords_reshaped[i * num_points + j];
            }
        }

        android.util.Log.d(TAG, "num_points : " + num_points);

        int Ball = Grps;
        int C = coords_eshaped1[0][0].length;

        // Minimum distance over the points of each group
        float[][][][] coords_reshaped_2 = new float[Ball][C][rows][cols];
        for (int i = 0; i < Ball; i++) {
            for (int j = 0; j < C; j++) {
                for (int k = 0; k < rows; k++) {
                    for (int l = 0; l < cols; l++) {
                        // Each pixel keeps the smallest value in its run, the squared distance to
                        // the nearest point of that half.
                        float t = Float.MAX_VALUE;
                        for (int n = 0; n < coords_eshaped1[0].length; n++) {
                            if (coords_eshaped1[i][n][j][k][l] < t) {
                                t = coords_eshaped1[i][n][j][k][l];
                            }
                        }
                        coords_reshaped_2[i][j][k][l] = t;
                    }
                }
            }
        }

        // Runs are paired, run 2i into channel 0 and run 2i+1 into channel 1 of output i; with two
        // runs f is 1.
        int f = coords_reshaped_2.length / 2 ;

        float[][][][] coords_reshaped_3 = new float[f][rows][cols][2];
        if (use_disks) {
            float norm_radius_sq = norm_radius * norm_radius;

            // A negative norm_radius skips the fill, leaving both channels all zero.
            if (!(norm_radius < 0)) {
                for (int i = 0; i < f; i++) {
                    for (int j = 0; j < rows; j++) {
                        for (int k = 0; k < cols; k++) {
                            for (int l = 0; l < 2; l++) {
                                int mm =i * 2 + l;
                                // Example: norm_radius 3 gives a threshold of 9, so a pixel 2 rows
                                // and 2 columns from the nearest point (8) gets 1 and one 3 rows
                                // and 1 column away (10) gets 0.
                                coords_reshaped_3[i][j][k][l] = (coords_reshaped_2[mm][0][j][k] <= norm_radius_sq) ? 1 : 0;
                            }
                        }
                    }
                }
            }

        } else {
            for (int i = 0; i < f; i++) {
                for (int j = 0; j < rows; j++) {
                    for (int k = 0; k < cols; k++) {
                        for (int l = 0; l < 2; l++) {
                            int mm =i * 2 + l;
                            // Because each difference was divided by norm_radius before squaring,
                            // sqrt gives distance / norm_radius; a pixel on a point gives 0, and a
                            // distance equal to norm_radius gives tanh(2), about 0.96.
                            coords_reshaped_3[i][j][k][l] = (float) Math.tanh(2 * Math.sqrt(coords_reshaped_2[mm][0][j][k]));
                        }
                    }
                }
            }
        }

        // This log reads column 399 of row 0 in output 0, so cols must be at least 400 or the call
        // throws.
        android.util.Log.d(TAG, "coords_reshaped_2:: " + coords_reshaped_3[0][0][398][1] + "," + coords_reshaped_3[0][0][399][0] + "," + coords_reshaped_3[0][0][399][1]);
        android.util.Log.i(TAG, "get_distance_maps output : " + coords_reshaped_3.length + "," + coords_reshaped_3[0].length + "," + coords_reshaped_3[0][0].length + "," + coords_reshaped_3[0][0][0].length);

        android.util.Log.i(TAG, "get_distance_maps time taken : " + (System.currentTimeMillis() - start) + " ms");

        return coords_reshaped_3;
    }
}
