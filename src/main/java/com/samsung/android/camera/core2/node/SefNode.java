/*
 * Attaches extra named data blocks to a captured picture. The caller puts a pair in the extra
 * bundle under the control-process key: a process id and a map of numbered byte arrays. The buffer
 * path handles single-camera bokeh, dual-camera bokeh and filter-effect data. It builds an ordered
 * list of SefParam entries and hands it to SEFInterface.addData, which returns the output buffer.
 * The file path handles only panorama and writes one block into the existing file. Dual bokeh
 * spans several calls: storing calls keep JPEG copies in instance fields, and a later completing
 * call appends them and clears them.
 */
package com.samsung.android.camera.core2.node;

import android.util.Pair;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.SEFInterface;
import com.samsung.android.camera.core2.util.SEFInterface.SefParam;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * SefNode appends SEF data to an output image.
 */
public class SefNode extends Node {

    /**
     * Notified on failure: an unknown or mismatched process id, a panorama write that returns
     * zero, or an IllegalArgumentException during the panorama write.
     */
    public interface NodeCallback {
        void onError();
    }

    private static final CLog.Tag SEF_TAG = new CLog.Tag(SefNode.class.getSimpleName());

    /**
     * Process ids taken from the first value of the control-process pair. Panorama is accepted
     * only by the ImageFile entry point, and the other three only by the ImageBuffer entry point.
     */
    public static final int SEF_PROCESS_PANORAMA = 1;
    public static final int SEF_PROCESS_SINGLE_BOKEH = 2;
    public static final int SEF_PROCESS_DUAL_BOKEH = 3;
    public static final int SEF_PROCESS_FILETER_EFFECT = 4;

    /**
     * Only the update option is referenced, for the panorama file write. Buffer entries set option
     * to the literal 1 directly, which has the same value.
     */
    public static final int SEF_OPTION_QURAM_SEF_SAVE_WITH_DEFAULT_OPTION = 0;
    public static final int SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE = 1;

    /**
     * Data-type codes stored with each block. Where a comment beside a constant names a block
     * kind, that block is written with this code.
     */
    public static final int SEF_IMAGE_JPEG = 0x0001;
    public static final int SEF_DATA_TYPE_MOVIE_MP4 = 0x0201;
    public static final int SEF_DATA_TYPE_PANORAMA_SHOT_INFO = 0x08E0; //scene composite panorama
    public static final int SEF_DATA_TYPE_INTERACTIVE_PANORAMA_INFO = 0x08D0; //interactive panorama
    public static final int SEF_DATA_TYPE_PANORAMA_MOTION_INFO = 0x08E1;
    /**
     * Block names for the two filter-effect entries, both written with NON_DESTRUCTIVE_EDIT_TYPE.
     */
    public static final String ORIGINAL_PATH_HASH_KEY = "Original_Path_Hash_Key";
    public static final String RE_EDIT_PHOTOEDITOR_DATA = "PhotoEditor_Re_Edit_Data";
    public static final int NON_DESTRUCTIVE_EDIT_TYPE = 0x0BA1;
    public static final String SEF_DATA_PANORAMA_SHOT_INFO = "Panorama_Shot_Info";


    /**
     * Of these panorama names, only the shot-info name is used here, as both the block name and
     * its payload.
     */
    public final static String SEF_KEYNAME_PANORAMA_SHOT_INFO = "Panorama_Shot_Info";
    public final static String SEF_KEYNAME_PANORAMA_MOTION_MP4_TEMPLATE = "Motion_Panorama_MP4_000";
    public final static String SEF_KEYNAME_PANORAMA_MOTION_INFO = "Motion_Panorama_Info";
    public final static String SEF_KEYNAME_INTERACTIVE_PANORAMA_MP4_TEMPLATE = "Interactive_Panorama_000";
    public final static String SEF_KEYNAME_INTERACTIVE_PANORAMA_INFO = "Interactive_Panorama_Info";

    public final static int SEF_SINGLE_SHOT_BOKEH_INFO = 0x0B40;
    public final static int SEF_SINGLE_SHOT_DEPTHMAP = 0x0B41;
    public final static int SEF_SINGLE_RELIGHT_BOKEH_INFO = 0x0BC0;
    public final static String SEF_KEYNAME_SINGLE_SHOT_BOKEH_INFO = "SingleShot_Meta_Info";
    /**
     * Formatted with 1 for map key 2, and with 2, 3 and 4 for the optional keys 3, 4 and 5.
     */
    public final static String SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP = "SingeShot_DepthMap_%d";
    public final static String SEF_KEYNAME_SINGLE_RELIGHT_BOKEH_INFO = "Single_Relighting_Bokeh_Info";
    public final static String SEF_KEYNAME_SINGLE_SHOT_JPEG_TEMPLATE = "SingleShot";

    public final static int SEF_DUAL_SHOT_INFO = 0x0AB0; //DualShot_Meta_Info
    public final static int SEF_DUAL_SHOT_DEPTHMAP = 0x0AB1; //DualShot_DepthMap_%d
    public final static int SEF_DUAL_SHOT_ZOOMINOUT = 0x0AB2; //ZoomInOut_Info
    public final static int SEF_DUAL_SHOT_EXTRA_INFO = 0x0AB3; //DualShot_Extra_Info
    public final static int SEF_DUAL_SHOT_CORE_INFO = 0x0AB4; //DualShot_Core_Info
    public final static int SEF_DUAL_SHOT_ZOOMINOUT_INFO = 0x0AC0;
    public final static int SEF_DUAL_SHOT_ONLY = 0x0AD0;
    public final static int SEF_DUAL_SHOT_BOKEH_INFO = 0x0AE0; //DualShot_Bokeh_Info
    public final static int SEF_DUAL_RELIGHT_BOKEH_INFO = 0x0BD0; //Dual_Relighting_Bokeh_Info


    public final static String SEF_KEYNAME_DUAL_SHOT_INFO = "DualShot_Meta_Info";
    /**
     * Formatted with 1 for map key 1, and with 3, 4 and 5 for the optional keys 3, 4 and 6; index
     * 2 is not produced here.
     */
    public final static String SEF_KEYNAME_DUAL_SHOT_DEPTHMAP =  "DualShot_DepthMap_%d";
    public final static String SEF_KEYNAME_DUAL_SHOT_ZOOMINOUT = "ZoomInOut_Info";
    public final static String SEF_KEYNAME_DUAL_SHOT_EXTRA_INFO = "DualShot_Extra_Info";
    public final static String SEF_KEYNAME_DUAL_SHOT_CORE_INFO = "DualShot_Core_Info";
    public final static String SEF_KEYNAME_DUAL_SHOT_BOKEH_INFO = "DualShot_Bokeh_Info";
    public final static String SEF_KEYNAME_DUAL_SHOT_ONLY = "DualShot_Only_Info";
    /**
     * Formatted with 1 for the stored main JPEG and 2 for the stored sub JPEG.
     */
    public final static String SEF_KEYNAME_DUAL_SHOT_JPEG_TEMPLATE = "DualShot_%d";
    public final static String SEF_KEYNAME_DUAL_RELIGHT_BOKEH_INFO = "Dual_Relighting_Bokeh_Info";

    /**
     * JPEG copies held between calls of the dual-bokeh flow. A storing call sets them, and the
     * next completing call on the same node appends them and then nulls them. The storing calls
     * must therefore come before the completing call.
     */
    private SefParam mDualBokehMainSefData = null;
    private SefParam mDualBokehSubSefData = null;

    private final NodeCallback mNodeCallback;
    /**
     * Both flags are read once, when the class loads. If either matches, the bokeh info block
     * always gets the relight data type and name, whatever the per-capture extra flag says.
     */
    private static  final boolean BOKEH_RELIGHT_VIEWER_ONLY = FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_VISION_CONFIG_RELIGHTING_SOLUTION").equals("arcsoft_vieweronly.v1");
    private static  final boolean BOKEH_RELIGHT_EFFECT_ONLY = FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_VISION_CONFIG_RELIGHTING_SOLUTION").equals("arcsoft_effectonly.v1");

    public SefNode(NodeCallback callback) {
        super(170, SEF_TAG, false);
        // Required because every error path calls onError without checking for null.
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extra) {
        CLog.i(SEF_TAG, "processPicture E for ImageBuffer");

        // The pair's first value selects the branch. The second is the map each branch reads by
        // integer key; after a branch returns, that map is cleared.
        Pair<Integer, Map<Integer, byte[]>> sefProcess = extra.get(ExtraBundle.SEF_CONTROL_PROCESS);

        // With no control process the picture passes through unchanged and no error is reported,
        // so pictures that need no blocks flow past this node.
        if (extra.get(ExtraBundle.SEF_CONTROL_PROCESS) == null) {
            CLog.i(SEF_TAG, "processPicture X : failed - there is no sef control process");
            return picture;
        }

        ImageBuffer output = null;

        switch (sefProcess.first) {
            case SEF_PROCESS_SINGLE_BOKEH:
                //Add SEF structure to Single camera bokeh capture
                output = processSingleBokehSefProcess(picture, sefProcess.second, extra);
                break;

            case SEF_PROCESS_DUAL_BOKEH:
                //Add SEF structure to Dual camera bokeh capture
                output = processDualBokehSefProcess(picture, sefProcess.second, extra);
                break;
            case SEF_PROCESS_FILETER_EFFECT:
                output = processFilterEffectSefProcess(picture, sefProcess.second);
                break;

            // Any other id lands here, panorama included, since panorama is only valid for files.
            // The node signals the error and outputs null, and the map is left uncleared.
            default:
                CLog.e(SEF_TAG,"processPicture X: failed due to invalid sef processID(%d)",
                        sefProcess.first);
                mNodeCallback.onError();
                return null;
        }

        //release the sef data
        Optional.ofNullable(sefProcess.second).ifPresent(buffers -> buffers.clear());
        CLog.i(SEF_TAG, "processPicture X");
        return output;
    }

    /**
     * Only the panorama id is accepted here. Unlike the buffer variant, this method is
     * synchronized on the node.
     */
    @Override
    public synchronized ImageFile processPicture(ImageFile picture, ExtraBundle extra) {
        CLog.i(SEF_TAG, "processPicture E for ImageFile");

        Pair<Integer, Map<Integer, byte[]>> sefProcess = extra.get(ExtraBundle.SEF_CONTROL_PROCESS);

        if (extra.get(ExtraBundle.SEF_CONTROL_PROCESS) == null) {
            CLog.i(SEF_TAG, "processPicture X : failed - there is no sef control process");
            return picture;
        }

        // A buffer-only id such as SEF_PROCESS_DUAL_BOKEH (3) is rejected here with an error
        // callback and a null result.
        if (sefProcess.first != SEF_PROCESS_PANORAMA) {
            CLog.e(SEF_TAG,"processPicture X: failed due to invalid sef processID(%d)",
                    sefProcess.first);
            mNodeCallback.onError();
            return null;
        }

        // The id is passed only so failure logs can include it.
        ImageFile output = processPanorama(picture, sefProcess.first, sefProcess.second);

        //release the sef data
        Optional.ofNullable(sefProcess.second).ifPresent(buffers -> buffers.clear());
        CLog.i(SEF_TAG, "processPicture X");
        return output;
    }

    private ImageBuffer processSingleBokehSefProcess(ImageBuffer picture, Map<Integer, byte[]> sefInfoData, ExtraBundle extra) {
        // Keys 0, 1 and 2 are the base payloads: bokeh info, JPEG and first depth map. A null map
        // or fewer than three entries returns the input unchanged without calling onError.
        if (sefInfoData == null || sefInfoData.size() < 3) {
            CLog.e(SEF_TAG, "processBokehSpecialSefProcess fail - invalid arguments");
            return picture;
        }

        // List order becomes the order of blocks handed to addData, with the bokeh info block
        // first.
        List<SefParam> sefParam = new ArrayList<>();

        SefParam bokehInfoSaveData = new SefParam();
        bokehInfoSaveData.sefName = SEF_KEYNAME_SINGLE_SHOT_BOKEH_INFO;
        bokehInfoSaveData.dataType = SEF_SINGLE_SHOT_BOKEH_INFO;
        bokehInfoSaveData.data = sefInfoData.get(0);
        bokehInfoSaveData.option = 1;
        sefParam.add(bokehInfoSaveData);

        SefParam jpegSaveData = new SefParam();
        jpegSaveData.sefName = SEF_KEYNAME_SINGLE_SHOT_JPEG_TEMPLATE;
        jpegSaveData.dataType = SEF_IMAGE_JPEG;
        jpegSaveData.data = sefInfoData.get(1);
        jpegSaveData.option = 1;
        sefParam.add(jpegSaveData);

        SefParam depthMapSaveData = new SefParam();
        depthMapSaveData.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 1);
        depthMapSaveData.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
        depthMapSaveData.data = sefInfoData.get(2);
        depthMapSaveData.option = 1;
        sefParam.add(depthMapSaveData);

        // Each optional key needs both a map size above the key and a non-null value. For example,
        // a map holding keys 0, 1, 2 and 4 has size 4: key 3 is absent, and key 4 fails the size >
        // 4 test, so neither extra depth map is added.
        if (sefInfoData.size() > 3 && sefInfoData.get(3) != null) {
            SefParam faceDepthMapSaveData = new SefParam();
            faceDepthMapSaveData.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 2);
            faceDepthMapSaveData.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
            faceDepthMapSaveData.data = sefInfoData.get(3);
            faceDepthMapSaveData.option = 1;
            sefParam.add(faceDepthMapSaveData);
        }

        if (sefInfoData.size() > 4 && sefInfoData.get(4) != null) {
            SefParam bodyDepthMapSaveData = new SefParam();
            bodyDepthMapSaveData.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 3);
            bodyDepthMapSaveData.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
            bodyDepthMapSaveData.data = sefInfoData.get(4);
            bodyDepthMapSaveData.option = 1;
            sefParam.add(bodyDepthMapSaveData);
        }

        if (sefInfoData.size() > 5 && sefInfoData.get(5) != null) {
            SefParam portraitDataSaveData = new SefParam();
            portraitDataSaveData.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 4);
            portraitDataSaveData.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
            portraitDataSaveData.data = sefInfoData.get(5);
            portraitDataSaveData.option = 1;
            sefParam.add(portraitDataSaveData);
        }

        // The first entry is the bokeh info block. Its type and name set above are overwritten by
        // the choice below.
        SefParam param = sefParam.get(0);


        boolean legacySupported = false;
        // The legacy layout is used only when the extra flag is not Boolean.TRUE (a missing key
        // counts as not true) and neither relighting feature mode is set.
        if (! Objects.equals(extra.get(ExtraBundle.SINGLE_BOKEH_INFO_RELIGHT_SUPPORTED), Boolean.valueOf(true))
                && ! BOKEH_RELIGHT_VIEWER_ONLY && ! BOKEH_RELIGHT_EFFECT_ONLY) {
            legacySupported = true;
        }

        if (! legacySupported) {
            param.dataType = SEF_SINGLE_RELIGHT_BOKEH_INFO;
            param.sefName = SEF_KEYNAME_SINGLE_RELIGHT_BOKEH_INFO;
            // The chosen type is written back into the extra bundle so later stages can tell which
            // bokeh info block was written.
            extra.put(ExtraBundle.BOKEH_INFO_SEF_TYPE, param.dataType); //Save SEF DataType
        } else {
            param.dataType = SEF_SINGLE_SHOT_BOKEH_INFO;
            param.sefName = SEF_KEYNAME_SINGLE_SHOT_BOKEH_INFO;
            extra.put(ExtraBundle.BOKEH_INFO_SEF_TYPE, param.dataType); //Save SEF DataType
        }

        // The result is whatever addData returns for the picture and the assembled list.
        ImageBuffer imageBuffer = SEFInterface.addData(picture, sefParam);

        return imageBuffer;
    }


    private ImageBuffer processDualBokehSefProcess(ImageBuffer picture, Map<Integer, byte[]> sefInfoData,
            ExtraBundle extra) {
        CLog.i(SEF_TAG, "processDualBokehSefProcess");
        List<SefParam> sefParam = new ArrayList<>();
        // When present, this call only stores a JPEG copy and produces no image. When absent, the
        // call completes the dual-bokeh blocks.
        Integer dataTypeToSave = extra.get(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE);

        //save main or sub data in metadata before completing sef
        if (dataTypeToSave != null) {
            CLog.i(SEF_TAG, "processDualBokehSefProcess dataTypeToSave = " + dataTypeToSave);
            // Unboxes the Integer. A value other than 1 or 2 stores nothing but still returns
            // null.
            if (dataTypeToSave == 1) {
                mDualBokehMainSefData = new SefParam();
                mDualBokehMainSefData.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_JPEG_TEMPLATE, 1);
                mDualBokehMainSefData.dataType = SEF_IMAGE_JPEG;
                // The array is sized to the buffer's capacity and filled through picture.get. The
                // bytes are copied because the picture itself is not retained.
                mDualBokehMainSefData.data = new byte[picture.capacity()];
                picture.get(mDualBokehMainSefData.data);
                mDualBokehMainSefData.option = 1;
            } else if (dataTypeToSave == 2) {
                mDualBokehSubSefData = new SefParam();
                mDualBokehSubSefData.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_JPEG_TEMPLATE, 2);
                mDualBokehSubSefData.dataType = SEF_IMAGE_JPEG;
                mDualBokehSubSefData.data = new byte[picture.capacity()];
                picture.get(mDualBokehSubSefData.data);
                mDualBokehSubSefData.option = 1;
            }
            // A storing call outputs null. The buffer entry point still clears the map afterwards.
            return null;
        }

        // With fewer than three entries the metadata blocks are skipped, but any stored main and
        // sub JPEGs are still appended below.
        if (sefInfoData.size() >= 3) {
            SefParam param0 = new SefParam();
            param0.sefName = SEF_KEYNAME_DUAL_SHOT_INFO;
            param0.dataType = SEF_DUAL_SHOT_INFO;
            param0.data = sefInfoData.get(0);
            param0.option = 1;
            sefParam.add(param0);
            CLog.i(SEF_TAG, "processDualBokehSefProcess : 1.dof metadata");

            SefParam param1 = new SefParam();
            param1.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_DEPTHMAP, 1);
            param1.dataType = SEF_DUAL_SHOT_DEPTHMAP;
            param1.data = sefInfoData.get(1);
            param1.option = 1;
            sefParam.add(param1);
            CLog.i(SEF_TAG, "processDualBokehSefProcess : 2.depth metadata");


            SefParam param2 = new SefParam();
            param2.sefName = SEF_KEYNAME_DUAL_SHOT_EXTRA_INFO;
            param2.dataType = SEF_DUAL_SHOT_EXTRA_INFO;
            param2.data = sefInfoData.get(2);
            param2.option = 1;
            sefParam.add(param2);
            CLog.i(SEF_TAG, "processDualBokehSefProcess : 3.extra metadata");

            // Keys 3 to 6 are checked only for null. Map.get returns null for a missing key, so
            // absent keys are skipped without a size test.
            if (sefInfoData.get(3) != null) {//optional tof depth data
                SefParam param3 = new SefParam();
                param3.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_DEPTHMAP, 3);
                param3.dataType = SEF_DUAL_SHOT_DEPTHMAP;
                param3.data = sefInfoData.get(3);
                param3.option = 1;
                sefParam.add(param3);
                CLog.i(SEF_TAG, "processDualBokehSefProcess : 4.tof depth data");
            }

            if (sefInfoData.get(4) != null) {//optional confidence data
                SefParam param4 = new SefParam();
                param4.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_DEPTHMAP, 4);
                param4.dataType = SEF_DUAL_SHOT_DEPTHMAP;
                param4.data = sefInfoData.get(4);
                param4.option = 1;
                sefParam.add(param4);
                CLog.i(SEF_TAG, "processDualBokehSefProcess : 5.confidence data");
            }

            if (sefInfoData.get(5) != null) { // core info
                SefParam param5 = new SefParam();
                param5.sefName = SEF_KEYNAME_DUAL_SHOT_CORE_INFO;
                param5.dataType = SEF_DUAL_SHOT_CORE_INFO;
                param5.data = sefInfoData.get(5);
                param5.option = 1;
                sefParam.add(param5);
                CLog.i(SEF_TAG, "processDualBokehSefProcess : 6.core info data");
            }

            if (sefInfoData.get(6) != null) {// AI mask map, stored as a depth map
                SefParam param6 = new SefParam();
                param6.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_DEPTHMAP, 5);
                param6.dataType = SEF_DUAL_SHOT_DEPTHMAP;
                param6.data = sefInfoData.get(6);
                param6.option = 1;
                sefParam.add(param6);
                CLog.i(SEF_TAG, "processDualBokehSefProcess : 7.AI mask map data");
            }

            // The first entry is the dual info block. Its type and name follow the same relight
            // rule as the single-bokeh case, using the dual flag instead.
            SefParam param = sefParam.get(0);

            boolean legacySupported = false;
            if (! Objects.equals(extra.get(ExtraBundle.DUAL_BOKEH_INFO_RELIGHT_SUPPORTED),  Boolean.valueOf(true))
                    && ! BOKEH_RELIGHT_VIEWER_ONLY && ! BOKEH_RELIGHT_EFFECT_ONLY) {
                legacySupported = true;
            }
            if (! legacySupported) {
                param.dataType = SEF_DUAL_RELIGHT_BOKEH_INFO;
                param.sefName = SEF_KEYNAME_DUAL_RELIGHT_BOKEH_INFO;
                extra.put(ExtraBundle.BOKEH_INFO_SEF_TYPE, param.dataType); //Save SEF DataType
            } else {
                param.dataType = SEF_DUAL_SHOT_INFO;
                param.sefName = SEF_KEYNAME_DUAL_SHOT_INFO;
                extra.put(ExtraBundle.BOKEH_INFO_SEF_TYPE, param.dataType); //Save SEF DataType
            }
        }

        // The stored JPEGs go after the metadata blocks, so the block order is metadata, then
        // main, then sub.
        if (mDualBokehMainSefData != null) {
            CLog.i(SEF_TAG, "processDualBokehSefProcess : Main Sef Data");
            sefParam.add(mDualBokehMainSefData);
        }

        if (mDualBokehSubSefData != null) {
            CLog.i(SEF_TAG, "processDualBokehSefProcess : Sub Sef Data");
            sefParam.add(mDualBokehSubSefData);
        }

        ImageBuffer output = SEFInterface.addData(picture, sefParam);

        // Both copies are dropped after addData, so each stored JPEG is written once. A later
        // capture needs fresh storing calls.
        if (mDualBokehMainSefData != null) {
            mDualBokehMainSefData.data = null;
            mDualBokehMainSefData = null;
        }

        if (mDualBokehSubSefData != null) {
            mDualBokehSubSefData.data = null;
            mDualBokehSubSefData = null;
        }

        return output;
    }


    private ImageBuffer processFilterEffectSefProcess(ImageBuffer picture, Map<Integer, byte[]> sefInfo) {
        CLog.i(SEF_TAG,"processFilterEffectSefProcess sefInfo size = " + sefInfo.size());
        // Key 0 holds the edit data and key 1 the hash. With fewer than two entries the picture is
        // returned unchanged and no error is reported.
        if (sefInfo.size() < 2) {
            return picture;
        }
        List<SefParam> sefParams = new ArrayList<>();

        // Option is not set on either filter-effect entry, so it keeps SefParam's default.
        SefParam jsonParam = new SefParam();
        jsonParam.sefName = RE_EDIT_PHOTOEDITOR_DATA;
        jsonParam.dataType = NON_DESTRUCTIVE_EDIT_TYPE;
        jsonParam.data = sefInfo.get(0);
        sefParams.add(jsonParam);
        CLog.i(SEF_TAG,"processFilterEffectSefProcess - original json");
        SefParam hashParam = new SefParam();
        hashParam.sefName = ORIGINAL_PATH_HASH_KEY;
        hashParam.dataType = NON_DESTRUCTIVE_EDIT_TYPE;
        hashParam.data = sefInfo.get(1);
        sefParams.add(hashParam);
        CLog.i(SEF_TAG,"processFilterEffectSefProcess - hash");
        return SEFInterface.addData(picture, sefParams);
    }

    //Only scene composited panorama is supported: the existing image file is updated with the panorama shot info.
    private ImageFile processPanorama(ImageFile picture, int processID, Map<Integer, byte[]> sefInfo) {
        try {
            SefParam param = new SefParam();
            param.sefName = SEF_KEYNAME_PANORAMA_SHOT_INFO;
            //param.data must not be null
            param.data = SEF_KEYNAME_PANORAMA_SHOT_INFO.getBytes(Charset.defaultCharset());
            param.dataType = SEF_DATA_TYPE_PANORAMA_SHOT_INFO;
            // Update mode pairs with dstFileName: the block is written into the existing file,
            // which is why the same picture object is returned on success.
            param.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
            param.dstFileName = picture.getAbsolutePath();
            // A false result has already been logged, and onError has been called only when
            // addData itself failed.
            boolean saved = saveSefDataToFile(param, processID);
            if (!saved) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here. Other exceptions from the write
            // propagate to the caller.
            CLog.e(SEF_TAG,"processPicture fail - sef processID(%d), %s",
                    processID, e);
            mNodeCallback.onError();
            return null;
        }

        return picture;
    }

    /**
     * Returns false without calling onError when the param, file name, name or data is null. A
     * failed write reports through the callback.
     */
    private boolean saveSefDataToFile(SefParam sefParam, int processID) {
        CLog.i(SEF_TAG,"saveSefDataToFile");
        if (sefParam == null) {
            CLog.e(SEF_TAG,"sefParam is null");
            return false;
        }
        if (sefParam.dstFileName == null) {
            CLog.e(SEF_TAG,"sefParam.dstFileName is null");
            return false;
        }
        if (sefParam.sefName == null) {
            CLog.e(SEF_TAG,"sefParam.sefName is null");
            return false;
        }
        if (sefParam.data == null) {
            CLog.e(SEF_TAG,"sefParam.data is null");
            return false;
        }
        // Passes the block name, data and type. The option and any other SefParam fields are not
        // passed to this overload.
        int retSEF = SEFInterface.addData(new File(sefParam.dstFileName), sefParam.sefName, sefParam.data, sefParam.dataType);
        // A return value of zero is treated as failure, and any other value as success.
        if (retSEF == 0) {
            CLog.e(SEF_TAG,"processPicture fail - sef processID(%d), saveSefDataToFile fail",
                    processID);
            mNodeCallback.onError();
            return false;
        }
        return true;
    }
}
