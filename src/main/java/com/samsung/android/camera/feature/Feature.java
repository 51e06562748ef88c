package com.samsung.android.camera.feature;

/**
 * Holds fixed feature constants and values taken from RuntimeFeature. Reading any field here that
 * is not a compile-time constant initializes this class, and with it RuntimeFeature. So
 * FeatureLoader.loadFeature must have been given a non-null context first.
 */
public class Feature {

    /**
     * Whether the ar emoji is supported or not.
     */
    public static final boolean SUPPORT_AR_EMOJI = false;

    /**
     * Whether a splash screen is supported or not.
     */
    public static final boolean SUPPORT_SPLASH_SCREEN = false;

    /**
     * Whether a scan guide is supported or not.
     */
    public static final boolean SUPPORT_SCAN_GUIDE = false;

    /**
     * Whether a s-mapper is supported or not.
     */
    public static final boolean SUPPORT_SMAPPER = true;

    /**
     * Wire mesh mode ON on start.
     */
    public static boolean WIRE_MESH_RENDERING_ON_START = false;

    /**
     * Supports AR shadow mode.
     */
    public static boolean SUPPORT_SHADOW = false;

    /**
     * Supports AR camera tracking indicator.
     */
    public static boolean SUPPORT_CAMERA_TRACKING_INDICATOR = true;

    /**
     * SpaceAr server URL.
     */
    public static final String SPACE_AR_SERVER_URL = "https://server.dev.example";

    public static boolean SUPPORT_SCENE_PRELOAD = false;

    /**
     * Whether the flexible display is supported or not.
     */
    public static final boolean SUPPORT_FLEXIBLE_DISPLAY = RuntimeFeature.SUPPORT_FLEXIBLE_DISPLAY;

    /**
     * Country flags.
     * */
    public static final boolean COUNTRY_CHINA = RuntimeFeature.isChina();
    /**
     * Each country flag reuses RuntimeFeature's cached country code, so later flags do not query
     * the system again.
     */
    public static final boolean COUNTRY_JAPAN = RuntimeFeature.isJapan();
    public static final boolean COUNTRY_KOREA = RuntimeFeature.isKorea();

    /* Tablet device flag */
    public static final boolean DEVICE_TABLET = RuntimeFeature.DEVICE_TABLET;

    /* Max count of mmc saving tasks */
    public static final int MAX_SAVING_TASK_QUEUE_SIZE_FOR_MMC = 3;

    /**
     * Maximum FPS value for camera preview
     */
    public static final int MAX_PREVIEW_FPS = 30;

    /**
     * preview minimum FPS value for camera preview
     */
    public static final int CAMERA_PREVIEW_FPS_MIN = 10;

    /**
     * preview minimum FPS value for camera preview front camera
     */
    public static final int FRONT_CAMERA_PREVIEW_FPS_MIN = 7;

    /**
     * Supports continuous Auto-Focus mode.
     */
    public static final boolean SUPPORT_CONTINUOUS_AF = true;

    /**
     * Supports reuse session mode.
     */
    public static final boolean SUPPORT_REUSE_SESSION = true;

    /**
     * Supports micro sd slot status
     */
    public static final boolean MICRO_SD_SLOT = false;

    /**
     * Normal recording fps
     */
    public static final int CAMERA_RECORDING_VIDEO_FPS_NORMAL = 30;

    /**
     * Normal recording fps for front camera
     */
    public static final int CAMERA_RECORDING_VIDEO_FPS_NORMAL_FRONT = 30;

    /**
     * Only static members are used, so the class is not instantiated.
     */
    private Feature() {
    }
}
