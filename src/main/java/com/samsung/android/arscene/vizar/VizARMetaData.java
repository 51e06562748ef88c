/*
 * Keeps an in-memory registry of scene metadata objects keyed by game node ID, plus the set of
 * text-group nodes using ambient-color animation, and saves and loads that registry in a scene
 * directory. Saving writes an index file listing the type and ID of each node in state 1 or 2,
 * with group nodes (type -1) first, and asks each listed node to serialize itself. Loading reads
 * that index, rebuilds each node with the builder for its type and adds it to both maps. When an
 * anchor pose is given, its matrix is passed to each node on load and save. Deleting a node also
 * destroys and removes the entries whose parent ID equals its ID.
 */
package com.samsung.android.arscene.vizar;

import android.content.Context;
import android.opengl.Matrix;
import android.util.Log;

import com.google.ar.core.Pose;
import com.samsung.android.arscene.common.VizARConstants.AnchorType;
import com.samsung.android.arscene.common.VizARConstants.Node;
import com.samsung.android.arscene.common.VizARConstants.Text;
import com.samsung.android.arscene.metadata.MetaData;
import com.samsung.android.arscene.metadata.MetaData3DText;
import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.arscene.metadata.MetaDataDoodle;
import com.samsung.android.arscene.metadata.MetaDataDoodleFill;
import com.samsung.android.arscene.metadata.MetaDataGIF;
import com.samsung.android.arscene.metadata.MetaDataGLTF;
import com.samsung.android.arscene.metadata.MetaDataGroup;
import com.samsung.android.arscene.metadata.MetaDataJPG;
import com.samsung.android.arscene.metadata.MetaDataPicking;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VizARMetaData {
    private static final String TAG = "VizARMetaData";
    /**
     * IDs of text 3D group nodes whose animation is AMBIENT_COLOR. addMetaData, loadMetaData,
     * setGameNodeAnimation and the delete methods keep it in step with the registry.
     */
    public HashSet<String> mAmbientColorGameNodeIDs;
    /**
     * Filled only by loadMetaData and emptied only by clearMetaData; the per-node delete methods
     * leave it untouched.
     */
    public LinkedHashMap<String, MetaData> mMetaDataLoadMap;
    /**
     * Main registry; insertion order is kept, and it fixes the order used by saveMetaData and
     * printScene.
     */
    public LinkedHashMap<String, MetaData> mMetaDataMap;
    Context mContext;
    /**
     * The three selection fields are set together by selectedGameNode.
     */
    String mSelectedGameNodeFaceID;
    int mSelectedGameNodeAnchorType;
    String mSelectedGameNodeID;
    /**
     * Overwritten from the "Version" field of each index file that loadMetaData reads.
     */
    private int mMetaDataVersion;
    /**
     * Recorded by addGameNode; read by getLastAddedDoodle and deleteActiveObject.
     */
    private String mLastAddedGameNodeID;


    VizARMetaData(Context context) {
        mMetaDataVersion = 1;
        mLastAddedGameNodeID = "";
        mContext = context;
        mMetaDataMap = new LinkedHashMap();
        mMetaDataLoadMap = new LinkedHashMap();
        mAmbientColorGameNodeIDs = new HashSet();
        mSelectedGameNodeAnchorType = AnchorType.SPACE_ANCHOR;
    }

    /**
     * Computes anchor × model with column-major Matrix.multiplyMM, turning a matrix relative to
     * the anchor into world space. Example: anchor translated by (1,0,0) and model translated by
     * (2,0,0) gives a translation of (3,0,0).
     */
    public static float[] transformModelMatrixFromPose(float[] modelMatrix, Pose anchorPose) {
        float[] anchorModelMatrix = new float[16];
        anchorPose.toMatrix(anchorModelMatrix, 0);
        float[] modelMat = new float[16];
        Matrix.multiplyMM(modelMat, 0, anchorModelMatrix, 0, modelMatrix, 0);
        return Arrays.copyOf(modelMat, 16);
    }

    /**
     * Computes inverse(anchor) × model, the reverse of transformModelMatrixFromPose. The copied
     * anchor values are fully overwritten by multiplyMM. Example: anchor at (1,0,0) and model at
     * (3,0,0) give (2,0,0).
     */
    public static float[] transformModelMatrixToPose(float[] modelMatrix, Pose anchorPose) {
        float[] anchorModelMatrix = new float[16];
        anchorPose.toMatrix(anchorModelMatrix, 0);
        float[] transformedModelMatrix = Arrays.copyOf(anchorModelMatrix, 16);
        float[] inverseAnchorModelMatrix = new float[16];
        Matrix.invertM(inverseAnchorModelMatrix, 0, anchorModelMatrix, 0);
        Matrix.multiplyMM(transformedModelMatrix, 0, inverseAnchorModelMatrix, 0, modelMatrix, 0);
        return transformedModelMatrix;
    }

    /**
     * Only records the ID; nothing is added to mMetaDataMap.
     */
    public void addGameNode(String GameNodeID) {
        Log.i("VizARMetaData", "addGameNode called " + GameNodeID);
        mLastAddedGameNodeID = GameNodeID;
    }

    /**
     * Unknown IDs are ignored, so the previous selection stays in place.
     */
    public void selectedGameNode(String GameNodeID, String faceID) {
        MetaData data = mMetaDataMap.get(GameNodeID);
        if (data != null) {
            int type = data.getAnchorType();
            Log.i("VizARMetaData", "selectedGameNode " + GameNodeID + " " + type + " " + faceID);
            mSelectedGameNodeID = GameNodeID;
            mSelectedGameNodeAnchorType = type;
            mSelectedGameNodeFaceID = faceID;
        }
    }

    /**
     * Returns 0 when the ID is not registered.
     */
    public long getMetadataHandle(String GameNodeID) {
        if (mMetaDataMap.get(GameNodeID) != null) {
            return mMetaDataMap.get(GameNodeID).getNativeHandle();
        }
        return 0L;
    }

    /**
     * Wraps the handle as a group and reads its game node ID. A new ID stores the wrapper itself;
     * a known ID has the existing entry updated from the wrapper, and then the wrapper is
     * destroyed. Any existing entry with that ID must be a MetaDataGroup, or the cast throws
     * ClassCastException.
     */
    public void addMetaDataFromNativeHandle(int type, long Handle) {
        MetaDataGroup wrapper = new MetaDataGroup.WrapBuilder().setNativeHandle(Handle).build();
        MetaDataGroup data = (MetaDataGroup) mMetaDataMap.get(wrapper.getGameNodeID());
        if (data == null) {
            mMetaDataMap.put(wrapper.getGameNodeID(), wrapper);
        } else {
            data.updateMetaData(wrapper);
            wrapper.destory();
        }
    }

    /**
     * Returns whatever entry matches the last ID passed to addGameNode, of any node type, or null
     * if none matches.
     */
    public MetaData getLastAddedDoodle() {
        return mMetaDataMap.get(mLastAddedGameNodeID);
    }

    public int getNoOfObjects() {
        return mMetaDataMap.size();
    }

    /**
     * Child keys are collected inside forEach and removed afterwards, because removing from a
     * LinkedHashMap while iterating it throws ConcurrentModificationException. Only entries whose
     * parent ID equals gameNodeID are removed; their own children are not searched. Unknown IDs do
     * nothing.
     */
    public void deleteObject(String gameNodeID) {
        Log.i("VizARMetaData", "deleteObject " + gameNodeID);
        MetaData data = mMetaDataMap.get(gameNodeID);
        if (data != null) {
            List<String> keysToDelete = new ArrayList();
            mMetaDataMap.forEach((key, value) -> {
                if (value.getParentGameNodeID().compareTo(gameNodeID) == 0) {
                    value.destory();
                    keysToDelete.add(key);
                }
            });
            for (String key : keysToDelete) {
                mMetaDataMap.remove(key);
                mAmbientColorGameNodeIDs.remove(key);
            }
            // Only text groups are ever added to the ambient set, so the node's own ID needs
            // removing only for that type.
            if (data.getGameNodeType() == Node.Type.TEXT_3D_GROUP) {
                mAmbientColorGameNodeIDs.remove(data.getGameNodeID());
            }
            data.destory();
            mMetaDataMap.remove(gameNodeID);
        }
    }

    /**
     * Unlike clearMetaData, entries are dropped without destory being called, and mMetaDataLoadMap
     * is kept.
     */
    public void deleteAllObjects() {
        mMetaDataMap.clear();
        mAmbientColorGameNodeIDs.clear();
    }

    /**
     * Same steps as deleteObject, applied to the last ID passed to addGameNode; that ID is not
     * reset afterwards.
     */
    public void deleteActiveObject() {
        MetaData data = mMetaDataMap.get(mLastAddedGameNodeID);
        if (data != null) {
            List<String> keysToDelete = new ArrayList();
            mMetaDataMap.forEach((key, value) -> {
                if (value.getParentGameNodeID().compareTo(mLastAddedGameNodeID) == 0) {
                    value.destory();
                    keysToDelete.add(key);
                }
            });
            for (String key : keysToDelete) {
                mMetaDataMap.remove(key);
                mAmbientColorGameNodeIDs.remove(key);
            }
            if (data.getGameNodeType() == Node.Type.TEXT_3D_GROUP) {
                mAmbientColorGameNodeIDs.remove(data.getGameNodeID());
            }
            data.destory();
            mMetaDataMap.remove(mLastAddedGameNodeID);
        }
    }

    /**
     * Destroys each registered entry before dropping the map.
     */
    public void clearMetaData() {
        mAmbientColorGameNodeIDs.clear();
        mMetaDataLoadMap.clear();
        mMetaDataMap.forEach((key, value) -> value.destory());
        mMetaDataMap.clear();
    }

    /**
     * On a duplicate ID the existing entry is kept and the new object is not stored. The ambient
     * set is still updated from the new object.
     */
    public void addMetaData(MetaData data) {
        Log.e("VizARMetaData", "addMetaData " + data.getGameNodeID());
        if (!mMetaDataMap.containsKey(data.getGameNodeID())) {
            mMetaDataMap.put(data.getGameNodeID(), data);
        }
        // The && evaluates the type check first, so the cast runs only for text 3D groups.
        if (data.getGameNodeType() == Node.Type.TEXT_3D_GROUP && ((MetaData3DTextGroup) data).getTextAnimation() == Text.Animation.AMBIENT_COLOR) {
            mAmbientColorGameNodeIDs.add(data.getGameNodeID());
        }
    }

    /**
     * A null name, or one of length 0 or 1 such as "/", does nothing. Without a pose the matrix
     * becomes identity but loadScene is false, so it is never used.
     */
    public void loadMetaData(String sceneDirectoryName, Pose anchorPose) {
        boolean loadScene;
        if (sceneDirectoryName == null) {
            return;
        }
        if (sceneDirectoryName.length() > 1) {
            if (anchorPose == null) {
                loadScene = false;
            } else {
                loadScene = true;
            }
            float[] modelMatrix = new float[16];
            if (anchorPose != null) {
                anchorPose.toMatrix(modelMatrix, 0);
            } else {
                Matrix.setIdentityM(modelMatrix, 0);
            }
            // Tries the name with the .json suffix first, then the name without it; version1
            // records which one was found.
            String scenePath = sceneDirectoryName + "/VIZ_AR_META_DATA.json";
            File jsonFile = new File(scenePath);
            boolean version1 = true;
            if (!jsonFile.exists()) {
                Log.e("VizARMetaData", "Scene data does not exist (" + scenePath + "). Trying without extension for older scene data.");
                scenePath = sceneDirectoryName + "/VIZ_AR_META_DATA";
                jsonFile = new File(scenePath);
                version1 = false;
                if (!jsonFile.exists()) {
                    Log.e("VizARMetaData", "Scene data does not exist (" + scenePath + "). Unable to load scene.");
                    return;
                }
            }
            // Lines are joined without newlines. A read error leaves content empty or partial, and
            // then the JSON parse below throws and is caught.
            StringBuilder content = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(scenePath));
                while (true) {
                    String buffer = reader.readLine();
                    if (buffer == null) {
                        break;
                    }
                    content.append(buffer);
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONObject jsonObject = new JSONObject(content.toString());
                mMetaDataVersion = jsonObject.getInt("Version");
                JSONArray metaDataArray = jsonObject.getJSONArray("MetaData");
                if (metaDataArray.length() > 0) {
                    for (int index = 0; index < metaDataArray.length(); ++index) {
                        JSONObject metaDataObject = metaDataArray.getJSONObject(index);
                        int GameNodeType = metaDataObject.getInt("GameNodeType");
                        String GameNodeID = metaDataObject.getString("GameNodeID");
                        // Index files with the .json suffix list IDs without it. Example: "abc"
                        // becomes "abc.json" before it is passed to the builder as the per-node
                        // path. Map keys come from data.getGameNodeID(), not from this string.
                        if (version1) {
                            GameNodeID = GameNodeID + ".json";
                        }

                        MetaData data = null;
                        switch (GameNodeType) {
                            // -1 marks a group node, the same value saveMetaData writes first.
                            case -1:
                                data = new MetaDataGroup.DeserializeBuilder().setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                            case Node.Type.GLTF3D:
                                data = new MetaDataGLTF.DeserializeBuilder(mContext).setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                            case Node.Type.TEXT_3D:
                                data = new MetaData3DText.DeserializeBuilder().setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                            case Node.Type.DOODLE:
                                data = new MetaDataDoodle.DeserializeBuilder().setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                            case Node.Type.GIF:
                                data = new MetaDataGIF.DeserializeBuilder(mContext).setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                            case Node.Type.TEXT_3D_GROUP:
                                data = new MetaData3DTextGroup.DeserializeBuilder().setDataPath(sceneDirectoryName, GameNodeID).build();
                                if (((MetaData3DTextGroup) data).getTextAnimation() == Text.Animation.AMBIENT_COLOR) {
                                    mAmbientColorGameNodeIDs.add(data.getGameNodeID());
                                }
                                break;
                            case Node.Type.JPG:
                                data = new MetaDataJPG.DeserializeBuilder(mContext).setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                            case Node.Type.DOODLE_FILL:
                                data = new MetaDataDoodleFill.DeserializeBuilder().setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                            case Node.Type.PICKING:
                                data = new MetaDataPicking.DeserializeBuilder().setDataPath(sceneDirectoryName, GameNodeID).build();
                                break;
                        }
                        // Unknown node types are skipped
                        if (data == null) {
                            continue;
                        }
                        // The anchor matrix is applied only when a pose was given.
                        if (loadScene) {
                            data.updateAnchorMatrixFromPose(modelMatrix);
                        }
                        // Existing entries in either map are kept, so the two maps can end up
                        // holding different objects for the same ID.
                        if (!mMetaDataMap.containsKey(data.getGameNodeID())) {
                            mMetaDataMap.put(data.getGameNodeID(), data);
                        }
                        if (!mMetaDataLoadMap.containsKey(data.getGameNodeID())) {
                            mMetaDataLoadMap.put(data.getGameNodeID(), data);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same guards as loadMetaData; the directory is created if it is missing.
     */
    public void saveMetaData(String sceneDirectoryName, Pose anchorPose) {
        boolean saveScene;
        if (sceneDirectoryName == null) {
            return;
        }
        if (sceneDirectoryName.length() > 1) {
            if (anchorPose == null) {
                saveScene = false;
            } else {
                saveScene = true;
            }
            float[] modelMatrix = new float[16];
            if (anchorPose != null) {
                anchorPose.toMatrix(modelMatrix, 0);
            } else {
                Matrix.setIdentityM(modelMatrix, 0);
            }
            String metaDataPath = sceneDirectoryName + "/VIZ_AR_META_DATA.json";
            makeScenePath(sceneDirectoryName);
            JSONObject metaDataObject = new JSONObject();
            JSONArray metaDataArray = new JSONArray();
            // Two passes over the registry, so group nodes (type -1) come first in the index and
            // are serialized first; insertion order holds within each pass. Nodes in states other
            // than 1 or 2 are neither listed nor serialized.
            mMetaDataMap.forEach((key, value) -> {
                if (value.getGameNodeState() == 1 || value.getGameNodeState() == 2) {
                    if (value.getGameNodeType() == -1) {
                        try {
                            JSONObject newJsonObject = new JSONObject();
                            newJsonObject.put("GameNodeType", value.getGameNodeType());
                            newJsonObject.put("GameNodeID", value.getGameNodeID());
                            metaDataArray.put(newJsonObject);
                        } catch (JSONException ignored) {
                        }
                        // With a pose, serialize also receives the anchor matrix.
                        if (saveScene) {
                            value.serialize(sceneDirectoryName, modelMatrix);
                        } else {
                            value.serialize(sceneDirectoryName);
                        }
                    }
                }
            });
            mMetaDataMap.forEach((key, value) -> {
                if (value.getGameNodeState() == 1 || value.getGameNodeState() == 2) {
                    if (value.getGameNodeType() != -1) {
                        try {
                            JSONObject newJsonObject = new JSONObject();
                            newJsonObject.put("GameNodeType", value.getGameNodeType());
                            newJsonObject.put("GameNodeID", value.getGameNodeID());
                            metaDataArray.put(newJsonObject);
                        } catch (JSONException ignored) {
                        }
                        if (saveScene) {
                            value.serialize(sceneDirectoryName, modelMatrix);
                        } else {
                            value.serialize(sceneDirectoryName);
                        }
                    }
                }
            });
            try {
                // Because the file is written with the .json suffix, loadMetaData later takes the
                // version1 path and appends .json to each ID it reads.
                metaDataObject.put("Version", 1);
                metaDataObject.put("MetaData", metaDataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // True whenever the puts above succeeded, even when the MetaData array is empty.
            if (metaDataObject.length() > 0) {
                try {
                    // The append flag is false, so any existing index file is replaced.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(metaDataPath, false));
                    writer.write(metaDataObject.toString());
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes only the entries directly inside the directory and keeps the directory itself;
     * File.delete does not remove non-empty subdirectories.
     */
    public void deleteMetaData(String sceneDirectoryName) {
        if (sceneDirectoryName == null) {
            return;
        }
        if (sceneDirectoryName.length() > 1) {
            File sceneFolder = new File(sceneDirectoryName);
            if (!sceneFolder.exists()) {
                return;
            }
            File[] files = sceneFolder.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void makeScenePath(String sceneDirectoryName) {
        File sceneFolder = new File(sceneDirectoryName);
        if (!sceneFolder.exists()) {
            sceneFolder.mkdirs();
        }
    }

    /**
     * Returns -1 when the ID is not registered.
     */
    public int getGameNodeAnchorType(String GameNodeID) {
        MetaData data = mMetaDataMap.get(GameNodeID);
        if (data == null) {
            Log.i("VizARMetaData", "gameNode not Found");
            return -1;
        }
        return data.getAnchorType();
    }

    public void setGameNodeAnchorType(String GameNodeID, int type) {
        MetaData data = mMetaDataMap.get(GameNodeID);
        if (data == null) {
            Log.i("VizARMetaData", "gameNode not Found");
            return;
        }
        data.setAnchorType(type);
    }

    /**
     * Only text 3D groups and picking nodes take an animation; other types and unknown IDs are
     * ignored. For text groups, the ambient set gains or loses the ID to match the new value.
     */
    public void setGameNodeAnimation(String GameNodeID, int animation) {
        MetaData data = mMetaDataMap.get(GameNodeID);
        if (data == null) {
            Log.i("VizARMetaData", "gameNode not Found");
            return;
        }
        switch (data.getGameNodeType()) {
            case Node.Type.TEXT_3D_GROUP:
                ((MetaData3DTextGroup) data).setTextAnimation(animation);
                if (animation == Text.Animation.AMBIENT_COLOR) {
                    mAmbientColorGameNodeIDs.add(data.getGameNodeID());
                    return;
                } else {
                    mAmbientColorGameNodeIDs.remove(data.getGameNodeID());
                    return;
                }
            case Node.Type.PICKING:
                ((MetaDataPicking) data).setPickingAnimation(animation);
                return;
            default:
        }
    }

    public void printScene() {
        Log.i("VizARMetaData", "Printing Scene : No of Metadata " + mMetaDataMap.size());
        mMetaDataMap.forEach((key, value) -> Log.i("VizARMetaData", "GameNodeID is " + key));
    }

    /**
     * Prints the 16 values four to a line in storage order. With Android's column-major layout
     * each line is one column, so a translation appears in entries 12 to 14 on the last line.
     */
    public void dumpMatrix(float[] matrix) {
        Log.i("VizARMetaData", matrix[0] + " " + matrix[1] + " " + matrix[2] + " " + matrix[3]);
        Log.i("VizARMetaData", matrix[4] + " " + matrix[5] + " " + matrix[6] + " " + matrix[7]);
        Log.i("VizARMetaData", matrix[8] + " " + matrix[9] + " " + matrix[10] + " " + matrix[11]);
        Log.i("VizARMetaData", matrix[12] + " " + matrix[13] + " " + matrix[14] + " " + matrix[15]);
    }

}
