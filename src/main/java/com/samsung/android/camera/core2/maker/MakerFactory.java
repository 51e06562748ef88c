/*
 * Creates camera maker objects from a class token. At class initialisation, each maker class is
 * paired with a constructor reference that takes a camera Handler and a Context. create looks up
 * the given class and calls that builder to return a new instance. Each of the 33 public MAKER_
 * constants holds the same Class object that is used as a map key. The map is filled only in the
 * static block and is read-only afterwards, and the class itself cannot be instantiated.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.MakerInterface;

import java.util.HashMap;
import java.util.Map;

public class MakerFactory {
    /**
     * Each constant is the same Class object used as a key in mMakerBuildMap, so passing one to
     * create always finds a matching builder.
     */
    public final static Class<?> MAKER_AUTO_PHOTO = AutoPhotoMaker.class;
    public final static Class<?> MAKER_AUTO_BEAUTY_PHOTO = AutoBeautyPhotoMaker.class;
    public final static Class<?> MAKER_BEAUTY_PHOTO = BeautyPhotoMaker.class;
    public final static Class<?> MAKER_BOKEH_VIDEO = BokehVideoMaker.class;
    public final static Class<?> MAKER_DEPTH_FOOD_PHOTO = DepthFoodPhotoMaker.class;
    public final static Class<?> MAKER_FRC_SUPER_SLOW_MOTION_VIDEO = FrcSlowMotionVideoMaker.class;
    public final static Class<?> MAKER_HYPERMOTION_VIDEO = HyperMotionVideoMaker.class;
    public final static Class<?> MAKER_DUAL_BOKEH_PHOTO = DualBokehPhotoMaker.class;
    public final static Class<?> MAKER_PANORAMA_PHOTO = PanoramaPhotoMaker.class;
    public final static Class<?> MAKER_PRO_PHOTO = ProPhotoMaker.class;
    public final static Class<?> MAKER_PRO_LITE_PHOTO = ProLitePhotoMaker.class;
    public final static Class<?> MAKER_PRO_VIDEO = ProVideoMaker.class;
    public final static Class<?> MAKER_REARCAM_SELFIE_PHOTO = RearCamSelfiePhotoMaker.class;
    public final static Class<?> MAKER_SALIENCY_FOOD_PHOTO = SaliencyFoodPhotoMaker.class;
    public final static Class<?> MAKER_SINGLE_BOKEH_PHOTO = SingleBokehPhotoMaker.class;
    public final static Class<?> MAKER_SLOW_MOTION_VIDEO = SlowMotionVideoMaker.class;
    public final static Class<?> MAKER_SPORTS_PHOTO = SportsPhotoMaker.class;
    public final static Class<?> MAKER_ST_PHOTO = STPhotoMaker.class;
    public final static Class<?> MAKER_ST_VIDEO = STVideoMaker.class;
    public final static Class<?> MAKER_SUPER_SLOW_MOTION_VIDEO = SuperSlowMotionVideoMaker.class;
    public final static Class<?> MAKER_VIDEO = VideoMaker.class;
    public final static Class<?> MAKER_STICKER_PHOTO = StickerPhotoMaker.class;
    public final static Class<?> MAKER_ARCORE_BASIC_PHOTO = ArCoreBasicPhotoMaker.class;
    public final static Class<?> MAKER_ARCORE_PLUS_PHOTO = ArCorePlusPhotoMaker.class;
    public final static Class<?> MAKER_BEAUTY_VIDEO = BeautyVideoMaker.class;
    public final static Class<?> MAKER_INSTAGRAM_PHOTO = InstagramPhotoMaker.class;
    public final static Class<?> MAKER_SUPER_NIGHT_PHOTO = SuperNightPhotoMaker.class;
    public final static Class<?> MAKER_MULTI_VIEW_VIDEO = MultiViewVideoMaker.class;
    public final static Class<?> MAKER_QUICK_TAKE_VIDEO = QuickTakeVideoMaker.class;
    public final static Class<?> MAKER_AR_PHOTO = ArPhotoMaker.class;
    public final static Class<?> MAKER_PRO_SLOW_MOTION_VIDEO = ProSlowMotionVideoMaker.class;
    public final static Class<?> MAKER_HDR_PHOTO = HdrPhotoMaker.class;
    public final static Class<?> MAKER_SIMPLE_PHOTO = SimplePhotoMaker.class;

    @FunctionalInterface
    private interface MakerBuilder {
        MakerInterface build(Handler cameraHandler, Context context);
    }

    /**
     * Keyed by raw Class and filled once in the static block before any create call can run; after
     * that it is only read.
     */
    private static final Map<Class, MakerBuilder> mMakerBuildMap = new HashMap<>();

    static {
        // Adding a maker needs both a MAKER_ constant and an entry here; a constant with no entry
        // makes create throw instead of building.
        mMakerBuildMap.put(AutoPhotoMaker.class, AutoPhotoMaker::new);
        mMakerBuildMap.put(AutoBeautyPhotoMaker.class, AutoBeautyPhotoMaker::new);
        mMakerBuildMap.put(BeautyPhotoMaker.class, BeautyPhotoMaker::new);
        mMakerBuildMap.put(BokehVideoMaker.class, BokehVideoMaker::new);
        mMakerBuildMap.put(DepthFoodPhotoMaker.class, DepthFoodPhotoMaker::new);
        mMakerBuildMap.put(FrcSlowMotionVideoMaker.class, FrcSlowMotionVideoMaker::new);
        mMakerBuildMap.put(HyperMotionVideoMaker.class, HyperMotionVideoMaker::new);
        mMakerBuildMap.put(DualBokehPhotoMaker.class, DualBokehPhotoMaker::new);
        mMakerBuildMap.put(PanoramaPhotoMaker.class, PanoramaPhotoMaker::new);
        mMakerBuildMap.put(ProPhotoMaker.class, ProPhotoMaker::new);
        mMakerBuildMap.put(ProLitePhotoMaker.class, ProLitePhotoMaker::new);
        mMakerBuildMap.put(ProVideoMaker.class, ProVideoMaker::new);
        mMakerBuildMap.put(RearCamSelfiePhotoMaker.class, RearCamSelfiePhotoMaker::new);
        mMakerBuildMap.put(SaliencyFoodPhotoMaker.class, SaliencyFoodPhotoMaker::new);
        mMakerBuildMap.put(SingleBokehPhotoMaker.class, SingleBokehPhotoMaker::new);
        mMakerBuildMap.put(SlowMotionVideoMaker.class, SlowMotionVideoMaker::new);
        mMakerBuildMap.put(SportsPhotoMaker.class, SportsPhotoMaker::new);
        mMakerBuildMap.put(STPhotoMaker.class, STPhotoMaker::new);
        mMakerBuildMap.put(STVideoMaker.class, STVideoMaker::new);
        mMakerBuildMap.put(SuperSlowMotionVideoMaker.class, SuperSlowMotionVideoMaker::new);
        mMakerBuildMap.put(VideoMaker.class, VideoMaker::new);
        mMakerBuildMap.put(StickerPhotoMaker.class, StickerPhotoMaker::new);
        mMakerBuildMap.put(ArCoreBasicPhotoMaker.class, ArCoreBasicPhotoMaker::new);
        mMakerBuildMap.put(ArCorePlusPhotoMaker.class, ArCorePlusPhotoMaker::new);
        mMakerBuildMap.put(BeautyVideoMaker.class, BeautyVideoMaker::new);
        mMakerBuildMap.put(InstagramPhotoMaker.class, InstagramPhotoMaker::new);
        mMakerBuildMap.put(SuperNightPhotoMaker.class, SuperNightPhotoMaker::new);
        mMakerBuildMap.put(MultiViewVideoMaker.class, MultiViewVideoMaker::new);
        mMakerBuildMap.put(QuickTakeVideoMaker.class, QuickTakeVideoMaker::new);
        mMakerBuildMap.put(ArPhotoMaker.class, ArPhotoMaker::new);
        mMakerBuildMap.put(ProSlowMotionVideoMaker.class, ProSlowMotionVideoMaker::new);
        mMakerBuildMap.put(HdrPhotoMaker.class, HdrPhotoMaker::new);
        mMakerBuildMap.put(SimplePhotoMaker.class, SimplePhotoMaker::new);
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private MakerFactory(){}

    /**
     * Builds a fresh maker on every call. A class with no entry, or null, makes get return null,
     * and the build call then throws NullPointerException.
     */
    public static MakerInterface create(Class maker, Handler cameraHandler, Context context) {
        return mMakerBuildMap.get(maker).build(cameraHandler, context);
    }
}
