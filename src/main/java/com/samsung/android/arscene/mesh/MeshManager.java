/*
 * Turns scene metadata into renderable mesh data: whole-string 3D text, per-letter 3D text groups,
 * filled doodles and objects picked out of camera images. The constructor builds three engines
 * that later calls reuse. The text engine generates whole-string, doodle-fill and picking meshes.
 * The mesh engine keeps per-letter text under a mesh ID, and the contour processor turns strokes
 * or images into contours. Each generating method reads settings from a metadata object,
 * configures an engine through setters, fetches the geometry, and writes vertices, normals,
 * tangents, UVs, indices and colors back into metadata. Per-letter text must be added before its
 * stored mesh ID can be used by the update and remove calls.
 */
package com.samsung.android.arscene.mesh;

import android.content.Context;
import android.graphics.Typeface;
import android.media.Image;
import android.util.Log;
import android.util.Pair;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;
import com.samsung.android.arscene.common.VizARConstants.Picking;
import com.samsung.android.arscene.common.VizARConstants.PickingImageFormat;
import com.samsung.android.arscene.common.VizARConstants.Text;
import com.samsung.android.arscene.metadata.MetaData3DText;
import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.arscene.metadata.MetaDataDoodle;
import com.samsung.android.arscene.metadata.MetaDataDoodleFill;
import com.samsung.android.arscene.metadata.MetaDataPicking;
import com.zentetra.vig.research.doodle.contourprocessor.ContourProcessor;
import com.zentetra.vig.research.doodle.contourprocessor.ImageBuffer;
import com.zentetra.vig.research.doodle.textengine.EngineManager;
import com.zentetra.vig.research.doodle.textengine.MeshAttributes;
import com.zentetra.vig.research.doodle.textengine.TextAttributes;
import com.zentetra.vig.research.doodle.textengine.TextEngineManager;
import com.zentetra.vig.research.doodle.textengine.TextGenerationAttributes;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Wraps the mesh generation engines:
 *       1. EngineManager
 *       2. TextEngineManager
 *       3. ContourProcessor
 */
public class MeshManager {
    /**
     * The log tag is the simple name of the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Multiplies a doodle's pen size into the text engine line width used for fill meshes; a pen
     * size of 2 gives a line width of 30.
     */
    private static final float MESH_SCALE_FACTOR = 15;
    /**
     * Line width used for picking meshes; the constructor replaces this default with its
     * pickingThickness argument.
     */
    private float mPickingThickness = 0.05f;

    private Context mContext;
    /**
     * The three engines are package-private and created in the constructor; the support checks and
     * the null guards below test these references.
     */
    ContourProcessor mContourProcessor = null;
    TextEngineManager mTextEngineManager = null;
    EngineManager mMeshEngineManager = null;
    /**
     * Last picking status; getPickingStatus refreshes it from the contour processor before
     * converting it to a Picking.Status value.
     */
    ContourProcessor.PickingStatus mPickingStatus = ContourProcessor.PickingStatus.IDLE;

    /**
     * Builds all three engines up front. The screen size and view-projection matrix go to the text
     * engine, and the screen size also goes to the mesh engine; this class passes them only here.
     */
    public MeshManager(Context context, float screenWidth, float screenHeight,
                       float[] vpProjMatrix, float pickingThickness) {
        Log.e(TAG, "MeshManager::Enable");
        mContext = context;
        mTextEngineManager = new TextEngineManager(context, screenWidth, screenHeight,
                vpProjMatrix, 1);
        mMeshEngineManager = new EngineManager();
        mMeshEngineManager.setScreenResolution(screenWidth, screenHeight);
        mPickingThickness = pickingThickness;
        mContourProcessor = new ContourProcessor(mContext);
    }

    /**
     * True unless the text engine reference has been cleared; add3DText guards on the same field.
     */
    public boolean supportText() {
        return (mTextEngineManager != null);
    }

    /**
     * The doodle and picking methods use mContourProcessor without a null check of their own.
     */
    public boolean supportContour() {
        return (mContourProcessor != null);
    }

    /**
     * Generates one mesh for the whole string. Font, alignment, pen type, colors and mode are
     * pushed onto the shared text engine first, then addTextMesh builds the geometry and get3DMesh
     * fetches it. The metadata is written only after addTextMesh succeeds. Returns false when the
     * engine is missing, when addTextMesh reports failure, or when any step throws; the exception
     * is printed and not rethrown.
     */
    public boolean add3DText(MetaData3DText metaData3DText, Typeface typeface) {
        if (mTextEngineManager == null) {
            Log.e(TAG, "TextEngineManager is not supported");
            return false;
        }

        try {
            mTextEngineManager.setFontType(typeface);
            mTextEngineManager.setFontAlignment(metaData3DText.getTextAlignment());
            mTextEngineManager.setCurrPenType(metaData3DText.getPenType());

            ArrayList<Vector4f> colorList = metaData3DText.getColorList();
            // With two or more colors the first two form the gradient and any others are ignored.
            // A single color is passed as both ends, so the gradient is flat. An empty list passes
            // nulls to all three setters, and the same pair goes to gradient, plate and text.
            if (colorList.size() >= 2) {
                float[] color1 = new float[4];
                float[] color2 = new float[4];
                colorList.get(0).get(color1);
                colorList.get(1).get(color2);
                mTextEngineManager.setColorForGradientEffect(color1, color2);
                mTextEngineManager.setColorForPlate(color1, color2);
                mTextEngineManager.setColorForText(color1, color2);
            } else if (colorList.size() == 1) {
                float[] color1 = new float[4];
                colorList.get(0).get(color1);
                mTextEngineManager.setColorForGradientEffect(color1, color1);
                mTextEngineManager.setColorForPlate(color1, color1);
                mTextEngineManager.setColorForText(color1, color1);
            } else {
                mTextEngineManager.setColorForGradientEffect(null, null);
                mTextEngineManager.setColorForPlate(null, null);
                mTextEngineManager.setColorForText(null, null);
            }

            // This override runs after setColorForText above, so in plate mode the plate keeps the
            // metadata colors while the text color is replaced; placed earlier it would be
            // overwritten by the color block.
            float[] white = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            // Plate mode draws the text itself in white
            if (metaData3DText.getTextMode() == Text.Mode.PLATE) {
                mTextEngineManager.setColorForText(white, white);
            }

            // Any mode without a case here, including unknown values, falls back to NORMAL_MODE.
            TextEngineManager.MODES textEngineMode;
            switch (metaData3DText.getTextMode()) {
                case Text.Mode.PLATE:
                    textEngineMode = TextEngineManager.MODES.PLATE_MODE;
                    break;
                case Text.Mode.EXTRUSION_DARK:
                    textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_DARK;
                    break;
                case Text.Mode.EXTRUSION_CONTRAST:
                    textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_CONTRAST;
                    break;
                case Text.Mode.EXTRUSION_SINGLE:
                    textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_SINGLE;
                    break;
                case Text.Mode.STROKE:
                    textEngineMode = TextEngineManager.MODES.STROKE_MODE;
                    break;
                default:
                    textEngineMode = TextEngineManager.MODES.NORMAL_MODE;
                    break;
            }
            // The timing covers only the addTextMesh call and is logged only when it succeeds.
            long startTime = System.currentTimeMillis();
            ArrayList<Pair<String, Integer>> textProperty = metaData3DText.getStringList();
            if (mTextEngineManager.addTextMesh(textProperty, 0.45f, false, true, textEngineMode)) {
                long endTime = System.currentTimeMillis();
                Log.d(TAG, "3DText Generation time taken is " + (endTime - startTime));
                TextAttributes textMesh = mTextEngineManager.get3DMesh();
                Log.d(TAG, "Text Created with Vertices " + textMesh.mVertices.length);
                // Vertices are packed as x, y, z floats, so the vertex count is a third of the
                // array length; 300 floats give 100 vertices. Normals, tangents and UVs are handed
                // over alongside with no length check here.
                metaData3DText.setVertex(textMesh.mVertices.length / 3, textMesh.mVertices, textMesh.mNormals,
                        textMesh.mTangents, textMesh.mUVCoords);
                metaData3DText.setIndices(textMesh.mIndexOrder);
                metaData3DText.setVextexColor(textMesh.mColorBuffer);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds one mesh per character through the mesh engine and loads them into the group. The
     * engine returns a mesh ID for the whole text, and that ID is stored on the group before the
     * meshes are fetched; the update and remove methods look it up. Returns true only when at
     * least one character mesh came back. With zero meshes it returns false, while the ID is
     * already stored and the group's earlier meshes stay in place.
     */
    public boolean add3DTextByLetter(MetaData3DTextGroup metaData3DText, Typeface typeface) {
        if (mMeshEngineManager == null) {
            Log.e(TAG, "mMeshEngineManager is not supported");
            return false;
        }

        try {
            // Generate meshes for each individual character and add it to 3DText Group
            ArrayList<Pair<String, Integer>> fonts = metaData3DText.getStringList();
            ArrayList<String> words = new ArrayList<>();
            ArrayList<Integer> sizes = new ArrayList<>();
            for (Pair<String, Integer> font : fonts) {
                words.add(font.first);
                sizes.add(font.second);
            }

            // The list given to the engine always has exactly two entries: the first two metadata
            // colors, one color repeated, or two nulls when the metadata has none. Each Vector4f
            // is copied in x, y, z, w order.
            ArrayList<Vector4f> colorList = metaData3DText.getColorList();
            ArrayList<float[]> colorArrayList = new ArrayList<>();
            if (colorList.size() >= 2) {
                float[] color1 = {colorList.get(0).x, colorList.get(0).y, colorList.get(0).z, colorList.get(0).w};
                float[] color2 = {colorList.get(1).x, colorList.get(1).y, colorList.get(1).z, colorList.get(1).w};
                colorArrayList.add(color1);
                colorArrayList.add(color2);
            } else if (colorList.size() == 1) {
                float[] color1 = {colorList.get(0).x, colorList.get(0).y, colorList.get(0).z, colorList.get(0).w};
                colorArrayList.add(color1);
                colorArrayList.add(color1);
            } else {
                colorArrayList.add(null);
                colorArrayList.add(null);
            }

            // Per-letter meshes only distinguish the three extrusion modes; plate, stroke and
            // every other value map to FLAT_MODE. update3DTextByLetterMode repeats this mapping,
            // so both must change together.
            TextEngineManager.MODES textEngineMode;
            switch (metaData3DText.getTextMode()) {
                default:
                    textEngineMode = TextEngineManager.MODES.FLAT_MODE;
                    break;
                case Text.Mode.EXTRUSION_DARK:
                    textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_DARK;
                    break;
                case Text.Mode.EXTRUSION_CONTRAST:
                    textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_CONTRAST;
                    break;
                case Text.Mode.EXTRUSION_SINGLE:
                    textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_SINGLE;
                    break;
            }

            // Unknown alignment values fall through to CENTER, the same as CENTER itself.
            TextAttributes.Alignment alignment;
            switch (metaData3DText.getTextAlignment()) {
                case Text.Alignment.LEFT:
                    alignment = TextAttributes.Alignment.LEFT;
                    break;

                case Text.Alignment.RIGHT:
                    alignment = TextAttributes.Alignment.RIGHT;
                    break;

                case Text.Alignment.CENTER:
                default:
                    alignment = TextAttributes.Alignment.CENTER;
            }

            TextGenerationAttributes textGenerationAttributes = new TextGenerationAttributes(words, sizes, colorArrayList, metaData3DText.getTextThickness(), typeface, alignment, textEngineMode);
            String debug_text = metaData3DText.getText();
            Log.i(TAG, "Calling TextEngineManager.generateCharacterSegmentedMesh for \"" + debug_text + "\"");
            // Later changes to colors, mode, font or text reuse the ID returned here through the
            // mesh engine's update calls rather than adding the text again.
            String meshID = mMeshEngineManager.addText(textGenerationAttributes);
            metaData3DText.setTextMeshID(meshID);

            ArrayList<MeshAttributes> mesh_data = mMeshEngineManager.getMesh(meshID);

            Log.i(TAG, "Segregated number of meshes = " + mesh_data.size());

            float[] meshOffset = new float[2];

            // clearMesh runs only once meshes exist, so an empty result keeps the group's previous
            // meshes. Each character gets its own offset, vertex count (floats divided by three)
            // and buffers, and the one meshOffset array is refilled for every character.
            if (mesh_data.size() > 0) {
                // Apply mesh on each character
                metaData3DText.clearMesh();
                for (int i = 0; i < mesh_data.size(); i++) {
                    MeshAttributes meshAttributes = mesh_data.get(i);
                    float[] vertices = meshAttributes.vertices;
                    Log.d(TAG, "Sub-character " + i + " created with Vertices " + vertices.length);
                    meshOffset[0] = meshAttributes.meshOffsetX;
                    meshOffset[1] = meshAttributes.meshOffsetY;
                    metaData3DText.addMesh(meshAttributes.vertices.length / 3, meshOffset, meshAttributes.vertices,
                            meshAttributes.normals, meshAttributes.tangents, meshAttributes.uvCoords, meshAttributes.colorBuffer, meshAttributes.indexOrder);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Recolors existing per-letter meshes without rebuilding the group's geometry. A null or empty
     * stored mesh ID returns false before the engine is touched. Colors are built into a two-entry
     * list exactly as in add3DTextByLetter and passed to updateColor. Then each character's color
     * buffer is written back by index.
     */
    public boolean update3DTextByLetterColor(MetaData3DTextGroup metaData3DText) {
        if (mMeshEngineManager == null) {
            Log.e(TAG, "mMeshEngineManager is not supported");
            return false;
        }

        String meshID = metaData3DText.getTextMeshID();
        if (meshID == null || meshID.length() < 1) {
            Log.e(TAG, "TextMeshID is invalid.");
            return false;
        }

        try {
            ArrayList<Vector4f> colorList = metaData3DText.getColorList();
            ArrayList<float[]> colorArrayList = new ArrayList<>();
            if (colorList.size() >= 2) {
                float[] color1 = {colorList.get(0).x, colorList.get(0).y, colorList.get(0).z, colorList.get(0).w};
                float[] color2 = {colorList.get(1).x, colorList.get(1).y, colorList.get(1).z, colorList.get(1).w};
                colorArrayList.add(color1);
                colorArrayList.add(color2);
            } else if (colorList.size() == 1) {
                float[] color1 = {colorList.get(0).x, colorList.get(0).y, colorList.get(0).z, colorList.get(0).w};
                colorArrayList.add(color1);
                colorArrayList.add(color1);
            } else {
                colorArrayList.add(null);
                colorArrayList.add(null);
            }

            mMeshEngineManager.updateColor(meshID, colorArrayList);

            ArrayList<MeshAttributes> mesh_data = mMeshEngineManager.getMesh(meshID);

            Log.i(TAG, "Segregated number of meshes = " + mesh_data.size());
            if (mesh_data.size() > 0) {
                for (int i = 0; i < mesh_data.size(); i++) {
                    MeshAttributes meshAttributes = mesh_data.get(i);
                    float[] vertices = meshAttributes.vertices;
                    Log.d(TAG, "Sub-character " + i + " created with Vertices " + vertices.length);
                    // updateMeshColor addresses character meshes by index, and the group is not
                    // cleared here. The engine's list must therefore match, in order and count,
                    // the meshes the group was filled with.
                    metaData3DText.updateMeshColor(i, meshAttributes.vertices.length / 3, meshAttributes.colorBuffer);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Possible failure in MeshEngine. Possibly gameNodeID = "
                    + metaData3DText.getGameNodeID() + " is not valid");
        }
        return false;
    }

    /**
     * Changes the mode of existing per-letter text. The mode is mapped first, outside the try.
     * Then updateMode runs under the same ID, and the group is cleared and refilled from the
     * engine's meshes. Returns false for a missing engine or ID, an empty result, or an exception,
     * which is printed and logged with the group's game node ID.
     */
    public boolean update3DTextByLetterMode(MetaData3DTextGroup metaData3DText) {
        if (mMeshEngineManager == null) {
            Log.e(TAG, "mMeshEngineManager is not supported");
            return false;
        }

        String meshID = metaData3DText.getTextMeshID();
        if (meshID == null || meshID.length() < 1) {
            Log.e(TAG, "TextMeshID is invalid.");
            return false;
        }

        TextEngineManager.MODES textEngineMode;
        switch (metaData3DText.getTextMode()) {
            default:
                textEngineMode = TextEngineManager.MODES.FLAT_MODE;
                break;
            case Text.Mode.EXTRUSION_DARK:
                textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_DARK;
                break;
            case Text.Mode.EXTRUSION_CONTRAST:
                textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_CONTRAST;
                break;
            case Text.Mode.EXTRUSION_SINGLE:
                textEngineMode = TextEngineManager.MODES.EXTRUSION_MODE_SINGLE;
                break;
        }

        try {
            mMeshEngineManager.updateMode(meshID, textEngineMode);

            ArrayList<MeshAttributes> mesh_data = mMeshEngineManager.getMesh(meshID);

            Log.i(TAG, "Segregated number of meshes = " + mesh_data.size());
            float[] meshOffset = new float[2];

            if (mesh_data.size() > 0) {
                // Apply mesh on each character
                metaData3DText.clearMesh();
                for (int i = 0; i < mesh_data.size(); i++) {
                    MeshAttributes meshAttributes = mesh_data.get(i);
                    float[] vertices = meshAttributes.vertices;
                    Log.d(TAG, "Sub-character " + i + " created with Vertices " + vertices.length);
                    meshOffset[0] = meshAttributes.meshOffsetX;
                    meshOffset[1] = meshAttributes.meshOffsetY;
                    metaData3DText.addMesh(meshAttributes.vertices.length / 3, meshOffset, meshAttributes.vertices,
                            meshAttributes.normals, meshAttributes.tangents, meshAttributes.uvCoords, meshAttributes.colorBuffer, meshAttributes.indexOrder);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Possible failure in MeshEngine. Possibly gameNodeID = "
                    + metaData3DText.getGameNodeID() + " is not valid");
        }
        return false;
    }

    /**
     * Rebuilds per-letter meshes with a new typeface, passing the group's current thickness along
     * because updateFontType takes both. The refill follows the same clear-then-add pattern as the
     * mode update and happens only when the engine returns at least one mesh.
     */
    public boolean update3DTextByLetterFontType(MetaData3DTextGroup metaData3DText, Typeface typeface) {
        if (mMeshEngineManager == null) {
            Log.e(TAG, "mMeshEngineManager is not supported");
            return false;
        }

        String meshID = metaData3DText.getTextMeshID();
        if (meshID == null || meshID.length() < 1) {
            Log.e(TAG, "TextMeshID is invalid.");
            return false;
        }

        try {
            mMeshEngineManager.updateFontType(meshID, typeface, metaData3DText.getTextThickness());

            ArrayList<MeshAttributes> mesh_data = mMeshEngineManager.getMesh(meshID);

            Log.i(TAG, "Segregated number of meshes = " + mesh_data.size());

            float[] meshOffset = new float[2];
            if (mesh_data.size() > 0) {
                // Apply mesh on each character
                metaData3DText.clearMesh();
                for (int i = 0; i < mesh_data.size(); i++) {
                    MeshAttributes meshAttributes = mesh_data.get(i);
                    float[] vertices = meshAttributes.vertices;
                    Log.d(TAG, "Sub-character " + i + " created with Vertices " + vertices.length);
                    meshOffset[0] = meshAttributes.meshOffsetX;
                    meshOffset[1] = meshAttributes.meshOffsetY;
                    metaData3DText.addMesh(meshAttributes.vertices.length / 3, meshOffset, meshAttributes.vertices,
                            meshAttributes.normals, meshAttributes.tangents, meshAttributes.uvCoords, meshAttributes.colorBuffer, meshAttributes.indexOrder);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Possible failure in MeshEngine. Possibly gameNodeID = "
                    + metaData3DText.getGameNodeID() + " is not valid");
        }
        return false;
    }

    /**
     * Replaces the text of existing per-letter text. Only getText() is sent, as a one-element
     * list, so the sizes given at creation are not passed again. Unlike the other update methods,
     * the group is cleared even when the engine returns no meshes, and the method then returns
     * true with an empty group.
     */
    public boolean update3DTextByLetterText(MetaData3DTextGroup metaData3DText) {
        if (mMeshEngineManager == null) {
            Log.e(TAG, "update3DTextByLetterText :: mMeshEngineManager is not supported");
            return false;
        }

        String meshID = metaData3DText.getTextMeshID();
        if (meshID == null || meshID.length() < 1) {
            Log.e(TAG, "update3DTextByLetterText :: TextMeshID is invalid.");
            return false;
        }

        try {
            ArrayList<String> textList = new ArrayList<>();
            textList.add(metaData3DText.getText());
            mMeshEngineManager.updateText(meshID, textList);

            ArrayList<MeshAttributes> mesh_data = mMeshEngineManager.getMesh(meshID);
            Log.i(TAG, "Segregated number of meshes = " + mesh_data.size());

            float[] meshOffset = new float[2];
            // Apply mesh on each character
            metaData3DText.clearMesh();
            for (int i = 0; i < mesh_data.size(); i++) {
                MeshAttributes meshAttributes = mesh_data.get(i);
                float[] vertices = meshAttributes.vertices;
                Log.d(TAG, "Sub-character " + i + " created with Vertices " + vertices.length);
                meshOffset[0] = meshAttributes.meshOffsetX;
                meshOffset[1] = meshAttributes.meshOffsetY;
                metaData3DText.addMesh(meshAttributes.vertices.length / 3, meshOffset, meshAttributes.vertices,
                        meshAttributes.normals, meshAttributes.tangents, meshAttributes.uvCoords, meshAttributes.colorBuffer, meshAttributes.indexOrder);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "update3DTextByLetterText :: Possible failure in MeshEngine. "
                    + "Check stack trace printed above.");
        }
        return false;
    }

    /**
     * Called in case any 3DText is removed.
     */
    public boolean remove3DTextByLetter(String textMeshID) {
        // Removes the text only from the mesh engine; the group metadata and its stored mesh ID
        // are not changed here. A null or empty ID returns false without calling the engine.
        if (mMeshEngineManager == null) {
            Log.e(TAG, "mMeshEngineManager is not supported");
            return false;
        }

        if (textMeshID == null || textMeshID.length() < 1) {
            Log.e(TAG, "TextMeshID is invalid.");
            return false;
        }

        try {
            mMeshEngineManager.removeText(textMeshID);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears all the text rendering cached in MeshEngine.
     */
    public boolean clearAllTextFromManager() {
        if (mMeshEngineManager == null) {
            Log.e(TAG, "mMeshEngineManager is not supported");
            return false;
        }
        // Clears through the engine without any ID check; both return paths give false, so the
        // result does not signal success.
        mMeshEngineManager.clearAllTextFromManager();
        return false;
    }

    /**
     * Fills a drawn doodle. Its 3D points go with the view and projection matrices and a target
     * width and height to the contour processor. The text engine builds a fill mesh from that
     * single contour, and the mesh is written into metaDataDoodleFill. Returns the center of the
     * 3D points' bounding box and the 2D mean of the contour. Returns null when mesh generation
     * yields nothing, and the fill metadata is then left untouched.
     */
    public Pair<Vector3f, Vector2f> addDoodleFillMesh(MetaDataDoodle metaDataDoodle,
                                                      MetaDataDoodleFill metaDataDoodleFill, float[] vMatrix, float[] pMatrix,
                                                      float previewWidth, float previewHeight) {
        ArrayList<Vector3f> points3D = metaDataDoodle.getPoint3DList();

        float penSize = metaDataDoodle.getPenSize();
        Log.i(TAG, "points Size " + points3D.size());
        Log.i(TAG, "penSize set is " + penSize);
        Log.i(TAG, "preview width and height is " + previewWidth + " x " + previewHeight);

        // Contour is processed at a fixed height of 2400 for anchor type 0, keeping the aspect ratio
        float contourHeight = previewHeight;
        // For face anchors the target size is recomputed so that the width comes out as 2400 and
        // the height follows the preview aspect ratio. A 1080 x 1920 preview gives ar 0.5625 and
        // contourHeight 2400 / 0.5625 ≈ 4266.7, and previewWidth becomes 4266.7 × 0.5625 = 2400.
        // Other anchor types keep the preview size.
        if (metaDataDoodle.getAnchorType() == AnchorType.FACE_ANCHOR) {
            float ar = (previewWidth / previewHeight);
            contourHeight = 2400.0f / ar;
            previewWidth = contourHeight * ar;
        }

        ArrayList<Vector3f> boundingBoxPoints = mContourProcessor.processUserContour(points3D, vMatrix, pMatrix, previewWidth, contourHeight);
        Log.i(TAG, "ContourSize::" + boundingBoxPoints.size());

        // The centroid is the mean of the returned contour points, not the middle of their bounds.
        // Its y is then flipped against contourHeight, so with contourHeight 1920 a mean y of 500
        // becomes 1420.
        Vector2f centroid = getCentroid2D(boundingBoxPoints);
        // The y axis is flipped against contourHeight, the height the contour was processed at,
        // to match the caller's screen origin.
        centroid.y = contourHeight - centroid.y;

        // The mesh generator takes a list of shapes, each a list of contours; here there is one
        // shape holding one contour.
        ArrayList<ArrayList<ArrayList<Vector3f>>> contourList = new ArrayList<ArrayList<ArrayList<Vector3f>>>();
        ArrayList<ArrayList<Vector3f>> contour = new ArrayList<ArrayList<Vector3f>>();
        contour.add(boundingBoxPoints);
        contourList.add(contour);

        // The line width is set on the shared engine, and addPickingMesh sets its own value
        // through the same setter, so each path sets it right before generating.
        mTextEngineManager.setLineWidth(penSize * MESH_SCALE_FACTOR);

        TextAttributes textMesh = mTextEngineManager.generateUserDrawnMesh(contourList, 0.45f);
        if (textMesh == null) {
            return null;
        }

        metaDataDoodleFill.setVertex(textMesh.mVertices.length / 3, textMesh.mVertices, textMesh.mNormals, textMesh.mTangents, textMesh.mUVCoords);
        metaDataDoodleFill.setIndices(textMesh.mIndexOrder);
        metaDataDoodleFill.setVextexColor(textMesh.mColorBuffer);
        // The 3D position comes from the original doodle points, while the 2D centroid comes from
        // the processed contour.
        Vector3f posBoundingBoxInWCS = getBoundingBoxCentroid3D(points3D);
        return new Pair<>(posBoundingBoxInWCS, centroid);
    }

    /**
     * Adds meshes in a Picking object.
     */
    public MetaDataPicking addPickingMesh(Image image, float[] vMatrix, float[] pMatrix) {
        // getCurrentFrameImage closes the image, so the Image must not be read again after this
        // call.
        ImageBuffer frame = getCurrentFrameImage(image);
        if (image == null) {
            Log.e(TAG, "Image Buffer is null");
            return null;
        }
        // The processing region is reset to the whole frame on each call, replacing any rectangle
        // set through setRect.
        mContourProcessor.setRectValues(0, 0, frame.cols, frame.rows);
        // getPickingStatus re-reads the processor's status, so the value assigned here is replaced
        // before the CONTOUR_FOUND comparison; any other status returns null.
        mPickingStatus = mContourProcessor.extractContourAndTexture(frame, vMatrix, pMatrix, false /*rductSize*/);
        Log.e(TAG, "MeshManager mPickingStatus " + mPickingStatus);
        if (getPickingStatus() != Picking.Status.CONTOUR_FOUND) {
            return null;
        }
        Pair<ArrayList<ArrayList<ArrayList<Vector3f>>>, ImageBuffer> contourAndTexturePair = mContourProcessor.getContourandTexture();
        if (contourAndTexturePair == null) {
            return null;
        }

        // Picking meshes use the constructor's thickness as line width rather than a pen size.
        mTextEngineManager.setLineWidth(mPickingThickness);
        TextAttributes textMesh = mTextEngineManager.generatePickingMesh(contourAndTexturePair.first, 0.45f);
        if (textMesh == null) {
            return null;
        }

        // The returned texture's columns and rows become width and height, and bpp is passed as 3
        // whatever the texture's format.
        int width = contourAndTexturePair.second.cols;
        int height = contourAndTexturePair.second.rows;
        int bpp = 3;
        int byteCount = contourAndTexturePair.second.buffer.length;
        // The builder fixes the anchor to the space anchor and sets the scale correction and pen
        // type to the literal values shown. Only this Image overload sets a scale correction.
        MetaDataPicking metaDataPicking = new MetaDataPicking.Builder()
                .setAnchorType(AnchorType.SPACE_ANCHOR)
                .setScaleCorrection(0.24f / 1.0f)
                .setPenType(23, -1)
                .build();
        metaDataPicking.setVertex(textMesh.mVertices.length / 3, textMesh.mVertices, textMesh.mNormals, textMesh.mTangents, textMesh.mUVCoords);
        metaDataPicking.setIndices(textMesh.mIndexOrder);
        metaDataPicking.setVextexColor(textMesh.mColorBuffer);
        metaDataPicking.setImageInfo(width, height, bpp, contourAndTexturePair.second.buffer);

        return metaDataPicking;
    }

    /**
     * Adds meshes in a Picking object.
     */
    public MetaDataPicking addPickingMesh(ByteBuffer imageBuf, int width, int height, int imgFormat, float[] vMatrix, float[] pMatrix) {
        // Picks from raw pixels. Bytes up to the buffer's limit are copied and wrapped as an
        // ImageBuffer in the format chosen by imgFormat. They then go through the same contour,
        // mesh and texture steps as the Image overload. Unlike that overload, the processor's
        // region is not reset, so the last rectangle set applies. Returns null for a null or empty
        // buffer or any failed step.
        if (imageBuf == null) {
            Log.e(TAG, "imageBuf");
            return null;
        }
        int byteCount = imageBuf.limit();
        if (byteCount <= 0) {
            Log.e(TAG, "imageBuf has no data");
            return null;
        }
        // The bytes are copied into a fresh array from position 0. limit() is used, so the
        // buffer is copied up to its limit.
        byte[] bytes = new byte[byteCount];
        // rewind sets the position to 0, so earlier reads of imageBuf do not shorten the copy.
        // After get, the caller's buffer is left with its position at the limit.
        imageBuf.rewind();
        imageBuf.get(bytes);

        // ImageBuffer takes height before width; imgFormat values other than the two handled in
        // getColorFormat are treated as NV21.
        ImageBuffer imageBuffer = new ImageBuffer(bytes, height, width, getColorFormat(imgFormat));
        mPickingStatus = mContourProcessor.extractContourAndTexture(imageBuffer, vMatrix, pMatrix, false /*rductSize*/);
        Log.e(TAG, "MeshManager mPickingStatus " + mPickingStatus);
        if (getPickingStatus() != Picking.Status.CONTOUR_FOUND) {
            return null;
        }
        Pair<ArrayList<ArrayList<ArrayList<Vector3f>>>, ImageBuffer> contourAndTexturePair = mContourProcessor.getContourandTexture();
        if (contourAndTexturePair == null) {
            return null;
        }

        mTextEngineManager.setLineWidth(mPickingThickness);
        TextAttributes textMesh = mTextEngineManager.generatePickingMesh(contourAndTexturePair.first, 0.45f);
        if (textMesh == null) {
            return null;
        }

        int imgWidth = contourAndTexturePair.second.cols;
        int imgHeight = contourAndTexturePair.second.rows;
        int bpp = 3;
        int length = contourAndTexturePair.second.buffer.length;
        Log.e(TAG, "MeshManager Width " + imgWidth + " height " + imgHeight + " bpp " + bpp + " byteCount " + length);
        // No scale correction is set here, so the builder's own value applies.
        MetaDataPicking metaDataPicking = new MetaDataPicking.Builder()
                .setAnchorType(AnchorType.SPACE_ANCHOR)
                .setPenType(23, -1)
                .build();

        metaDataPicking.setVertex(textMesh.mVertices.length / 3, textMesh.mVertices, textMesh.mNormals, textMesh.mTangents, textMesh.mUVCoords);
        metaDataPicking.setIndices(textMesh.mIndexOrder);
        metaDataPicking.setVextexColor(textMesh.mColorBuffer);
        metaDataPicking.setImageInfo(imgWidth, imgHeight, bpp, contourAndTexturePair.second.buffer);

        return metaDataPicking;
    }

    /**
     * Returns the centre of the bounding box of a given ArrayList of 3D vector.
     */
    private Vector3f getBoundingBoxCentroid3D(ArrayList<Vector3f> contourPoints) {
        // Min starts at the largest float and max at the most negative, so the first point sets
        // both. With an empty list each pair sums to 0 and the result is (0, 0, 0). Example: x
        // values 1, 5, 3 give (1 + 5) / 2 = 3.
        float x1 = Float.MAX_VALUE;
        float y1 = Float.MAX_VALUE;
        float z1 = Float.MAX_VALUE;
        float x2 = -Float.MAX_VALUE;
        float y2 = -Float.MAX_VALUE;
        float z2 = -Float.MAX_VALUE;
        for (Vector3f punch : contourPoints) {
            if (punch.x < x1)
                x1 = punch.x;
            if (punch.x > x2)
                x2 = punch.x;
            if (punch.y < y1)
                y1 = punch.y;
            if (punch.y > y2)
                y2 = punch.y;
            if (punch.z < z1)
                z1 = punch.z;
            if (punch.z > z2)
                z2 = punch.z;
        }

        Vector3f centroid = new Vector3f(0, 0, 0);
        centroid.x = (x1 + x2) / 2;
        centroid.y = (y1 + y2) / 2;
        centroid.z = (z1 + z2) / 2;
        return centroid;
    }

    /**
     * Returns the centroid of a given ArrayList of 3D vector.
     */
    private Vector3f getCentroid(ArrayList<Vector3f> contourPoints) {
        // Arithmetic mean of the points; an empty list returns the zero vector instead of dividing
        // by zero. Example: (0, 0, 0) and (2, 4, 6) give (1, 2, 3).
        Vector3f centroid = new Vector3f(0, 0, 0);
        if (contourPoints.size() == 0) {
            return centroid;
        }
        for (Vector3f punch : contourPoints) {
            centroid.x += punch.x;
            centroid.y += punch.y;
            centroid.z += punch.z;
        }
        centroid.x /= contourPoints.size();
        centroid.y /= contourPoints.size();
        centroid.z /= contourPoints.size();
        return centroid;
    }

    /**
     * Returns the 2D centroid (x, y) of a given ArrayList of 3D vector.
     */
    private Vector2f getCentroid2D(ArrayList<Vector3f> contourPoints) {
        // Same mean as getCentroid but over x and y only, ignoring z; an empty list gives (0, 0).
        Vector2f centroid = new Vector2f(0, 0);
        if (contourPoints.size() == 0) {
            return centroid;
        }
        for (Vector3f punch : contourPoints) {
            centroid.x += punch.x;
            centroid.y += punch.y;
        }
        centroid.x /= contourPoints.size();
        centroid.y /= contourPoints.size();
        return centroid;
    }

    /**
     * Copies the planes of a camera frame into an NV21 ImageBuffer and closes the image.
     *
     * @return - ImageBuffer.
     */
    private ImageBuffer getCurrentFrameImage(Image image) {
        if (image == null) {
            return null;
        }
        // Planes 0, 1 and 2 are read as Y, U and V. position(0) on each buffer makes remaining
        // report its full size regardless of earlier reads.
        ByteBuffer yuvBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer dstU = image.getPlanes()[1].getBuffer();
        ByteBuffer dstV = image.getPlanes()[2].getBuffer();

        // YYYYYYYY VU VU
        int orgY = yuvBuffer.position(0).remaining();
        int orgU = dstU.position(0).remaining();
        int orgV = dstV.position(0).remaining();

        // U/V Swap
        byte[] byteY = new byte[orgY + orgU + orgV];

        // The output holds Y, then the V plane's bytes, then the U plane's, matching the NV21
        // format passed below. The V copy reads orgU bytes and the U copy reads orgV bytes, so
        // both chroma planes must hold the same count; otherwise get throws
        // BufferUnderflowException.
        yuvBuffer.get(byteY, 0, orgY);           // Y
        dstV.get(byteY, orgY, orgU);     // U -> V
        dstU.get(byteY, orgY + orgU, orgV);     // V -> U

        // Width and height are read before close(), because the Image cannot be used once it is
        // closed.
        int width = image.getWidth();
        int height = image.getHeight();

        // must close image
        image.close();
        Log.e(TAG, "ImageBuffer " + orgY + ", " + orgU + ", " + orgV);
        Log.e(TAG, "ImageBuffer " + width + ", " + height);

        // ImageBuffer takes height before width, as in the ByteBuffer picking path.
        return new ImageBuffer(byteY, height, width, ImageBuffer.ColorFormat.YUVNV21);
    }

    /**
     * Sets the region the contour processor works on. The Image picking path overwrites it with
     * the full frame, while the ByteBuffer path uses whatever was set last. Does nothing when the
     * processor is null.
     */
    public void setRect(int x, int y, int w, int h) {
        if (mContourProcessor != null)
            mContourProcessor.setRectValues(x, y, w, h);
    }

    /**
     * Get Picking Object Status
     *
     * @return status (int)
     */
    public int getPickingStatus() {
        // Refreshes the cached status from the processor whenever there is one, so the result
        // reflects the processor's current state rather than the value stored by the last
        // extraction.
        if (mContourProcessor != null)
            mPickingStatus = mContourProcessor.getStatus();

        // A status outside the four handled cases returns -1.
        int status = -1;
        switch (mPickingStatus) {
            case IDLE:
                status = Picking.Status.IDLE;
                break;
            case IN_PROCESS:
                status = Picking.Status.IN_PROCESS;
                break;
            case NOT_STABLE:
                status = Picking.Status.NOT_STABLE;
                break;
            case CONTOUR_FOUND:
                status = Picking.Status.CONTOUR_FOUND;
                break;
            default:
                break;
        }
        return status;
    }

    /**
     * Resets only the cached value; getPickingStatus replaces it with the processor's status
     * whenever mContourProcessor is non-null.
     */
    public void resetPickingStatus() {
        mPickingStatus = ContourProcessor.PickingStatus.IDLE;
    }

    /**
     * Any format other than ARGB8888 and RGB888, including unknown values, is treated as NV21.
     */
    private ImageBuffer.ColorFormat getColorFormat(int imgFormat) {
        switch (imgFormat) {
            case PickingImageFormat.IMAGE_FORMAT_ARGB8888:
                return ImageBuffer.ColorFormat.ARGB8888;
            case PickingImageFormat.IMAGE_FORMAT_RGB888:
                return ImageBuffer.ColorFormat.RGB888;
            default:
                return ImageBuffer.ColorFormat.YUVNV21;
        }
    }

}
