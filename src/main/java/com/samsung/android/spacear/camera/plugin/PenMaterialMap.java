/*
 * Provides two static lookups keyed by a pen material number. get returns a drawable resource for
 * the material's texture from a SparseIntArray and logs a warning when the result is 0, which is
 * what SparseIntArray returns for a missing key. getVizARMaterial returns a pair of integers for
 * the material, falling back to the pair (0, -1) for unknown keys. Both tables are built once when
 * the class is loaded, through the static field initializers.
 */
package com.samsung.android.spacear.camera.plugin;

import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.samsung.android.spacear.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class PenMaterialMap {
    private static final String TAG = "PenMaterialMap";

    /**
     * Filled once at class load; lookups never change it afterwards.
     */
    private static final SparseIntArray mMaterialMap = initializeMap();
    public static int get(int key) {
        int value = mMaterialMap.get(key);
        // A 0 result means the key is not in the table; it is still returned, so callers must
        // handle 0 themselves.
        if(value == 0) {
            Log.w(TAG, "get failed : " +  key);
        }
        return value;
    }
    // Maps a pen material to its texture resource
    private static SparseIntArray initializeMap() {
        Log.d(TAG, "initialize Map");
        SparseIntArray map = new SparseIntArray();
        // Several keys share a texture: 3 and 13 both map to rainbow_candy, 6 and 14 to iron_bar,
        // and 8 and 16 to pink_red_striped_straw.
        map.put(1, R.drawable.water_drop);
        map.put(2, R.drawable.onyx);
        map.put(7, R.drawable.white_gold_striped_straw);
        map.put(8, R.drawable.pink_red_striped_straw);
        map.put(13, R.drawable.rainbow_candy);
        map.put(3, R.drawable.rainbow_candy);
        map.put(9, R.drawable.copper_pipe);
        map.put(4, R.drawable.pink_candy);
        map.put(6, R.drawable.iron_bar);
        map.put(5, R.drawable.shine_white);
        map.put(14, R.drawable.iron_bar);
        map.put(15, R.drawable.dynamic);
        map.put(16, R.drawable.pink_red_striped_straw);
        map.put(18, R.drawable.water);
        map.put(10, R.drawable.rope_marshmallow_albedo);
        return map;
    }

    private static final Map<Integer, Pair<Integer, Integer>> mVizARMaterialMap = initializeVizARMaterialMap();
    public static Pair<Integer, Integer> getVizARMaterial(int value) {
        // A key not in the table gets a newly made (0, -1) pair; for example key 1 has a texture
        // above but no entry here, so it returns (0, -1).
        return mVizARMaterialMap.getOrDefault(value, new Pair<>(0, -1));
    }

    /**
     * Maps a pen material to a pair of VizAR material values.
     */
    public static Map<Integer, Pair<Integer, Integer>> initializeVizARMaterialMap() {
        Log.d(TAG, "initialize VizAR MaterialMap");
        // LinkedHashMap keeps the insertion order below when iterated.
        Map<Integer, Pair<Integer, Integer>> materialMap = new LinkedHashMap();
        materialMap.put(15, new Pair<>(2, 9 ));
        materialMap.put(18, new Pair<>(4, -1));
        materialMap.put(10, new Pair<>(7, 4 ));
        materialMap.put(13, new Pair<>(2, 3 ));
        materialMap.put(8,  new Pair<>(2, 2 ));
        materialMap.put(7,  new Pair<>(2, 1 ));
        materialMap.put(14, new Pair<>(2, 0 ));
        materialMap.put(5,  new Pair<>(2, 7 ));
        return materialMap;
    }


}
