/*
 * Holds app-wide constant values: preference keys, intent actions and extras, package and activity
 * class names, content URIs, request codes, timing intervals and tuning numbers. Every field of an
 * interface is implicitly public, static and final, so callers read them directly. The two Uri
 * values are built once, when the interface is initialized. Related values sit together, and the
 * numeric codes within each group, such as request codes, picking effects or transforms, are
 * distinct from one another.
 */
package com.samsung.android.spacear.common;

import android.net.Uri;

import java.util.concurrent.TimeUnit;

public interface Constants {
    String CLIENT_ID = "YOUR_CLIENT_ID";
    String PREF_CURRENT_LATITUDE = "pref_current_latitude";
    String PREF_CURRENT_LONGITUDE = "pref_current_longitude";
    /**
     * Ten seconds between regular updates; the fastest interval on the next line is half of that,
     * five seconds.
     */
    long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L;
    long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000L;
    String PACKAGE_NAME_SPACE_AR = "com.samsung.android.spacear";
    String PACKAGE_NAME_GALLERY3D = "com.sec.android.gallery3d";
    String PACKAGE_NAME_AR_EMOJI_EDITOR = "com.samsung.android.aremojieditor";
    String ACTIVITY_CLASS_NAME_AR_EMOJI_EDITOR = "com.samsung.android.aremoji.editor.EditorMediatorActivity";
    String ACTIVITY_CLASS_NAME_DRESS_MAKER = "com.samsung.android.aremoji.dressmaker.DressMakerActivity";
    String ACTIVITY_CLASS_NAME_CAMERA_MAIN_SCREEN = "com.samsung.android.spacear.camera.SpaceArActivity";
    String ACTIVITY_CLASS_NAME_SPLASH_SCREEN = "com.samsung.android.spacear.camera.SplashScreenActivity";
    String ACTIVITY_CLASS_NAME_SCENE_LAUNCH = "com.samsung.android.spacear.scene.SceneLaunchActivity";
    String ACTIVITY_CLASS_NAME_SCENE_LIST = "com.samsung.android.spacear.scene.SceneListActivity";
    String ACTIVITY_CLASS_NAME_ONBOARDING = "com.samsung.android.spacear.scene.OnboardingActivity";
    String ACTIVITY_CLASS_NAME_GALLERY3D = "com.sec.android.gallery3d.app.GalleryActivity";

    /**
     * Feeds URI_AUTHORITY below, so changing this string also changes that URI.
     */
    String AUTHORITY = "com.samsung.android.aremoji.provider";
    String ACCOUNT_PROFILE_AUTHORITY = "com.samsung.android.mobileservice.profileProvider";
    String DIRECTORY_AR_CANVAS = "DCIM/AR Canvas";

    /**
     * Built at interface initialization by putting the content scheme in front of AUTHORITY, so it
     * always matches AUTHORITY; Uri.parse only parses the string and does not check that the
     * provider exists.
     */
    Uri URI_AUTHORITY = Uri.parse("content://" + AUTHORITY);
    /**
     * Appends the single path segment new_profile_single to the profile authority.
     */
    Uri PROFILE_SINGLE_URI = Uri.parse("content://" + ACCOUNT_PROFILE_AUTHORITY + "/" + "new_profile_single");

    String MODEL_FILE_URL = "MODEL_FILE_URL";
    String ACCOUNT_PHOTO = "account_photo";

    /**
     * TypeD is a prefix of TypeD2, so these two tags must be compared with equals rather than
     * startsWith, or a my-emoji tag would also match the character tag.
     */
    String STICKER_TYPE_CHARACTER = "TypeD";
    String STICKER_TYPE_MY_EMOJI = "TypeD2";
    String STICKER_TRACKING_TYPE_HUMAN = "sticker_human";
    /**
     * The thresholds differ: version 11 meets the my-emoji minimum but falls short of the
     * character minimum of 12.
     */
    int MINIMUM_DB_VERSION_FOR_CHARACTER_SUPPORT = 12;
    int MINIMUM_DB_VERSION_FOR_MY_EMOJI_SUPPORT = 11;

    String ACTION_EDITOR_LAUNCH_MODEL = "com.samsung.android.aremoji.editor.intent.ACTION_EDITOR_LAUNCH_MODEL";
    String ACTION_DRESS_MAKER_LAUNCH_MODEL = "com.samsung.android.aremoji.editor.intent.ACTION_DRESS_MAKER_LAUNCH_MODEL";
    String PATH_STICKER_ASSETS = "/assets/";
    String PATH_STICKER_3D_AVATAR = "/3D_avatar_0/";
    String PATH_STICKER_OVERLAY = "/data/overlays/sticker/";
    String STICKER_GLTF_FILE_NAME = "model.gltf";

    String GIPHY_API_KEY = "YOUR_GIPHY_API_KEY";
    String TENOR_API_KEY = "YOUR_TENOR_API_KEY";
    String GIF_DEFAULT_SEARCH_TEXT = "";
    String GIF_DIR_NAME = "gifs";

    enum GifType {GIPHY, TENOR, NONE}

    /**
     * The per-provider caps differ: 50 for Tenor and 150 for Giphy.
     */
    int MAX_GIF_STICKERS_COUNT_TENOR = 50;

    int MAX_GIF_STICKERS_COUNT_GIFY = 150;

    String GIF_EVENT_SEARCH = "GIF_SEARCH";
    String GIF_EVENT_TRENDING = "GIF_TRENDING";
    String GIF_ACTION_SEEN = "SEEN";
    String GIF_ACTION_CLICK = "CLICK";
    String INTENT_EXTRA_APP_UPDATE_REQUIRED = "app_update_required";
    String PREF_KEY_DOWNLOADED_CONTENTS_COUNT = "downloaded_contents_count";
    String PREF_KEY_TEXT_CONTENTS_MAP = "text_contents_map";
    String KEY_SCENE_TYPE = "key_scene_type";
    String KEY_SCENE_NAME = "key_scene_name";
    String KEY_SCENE_ID = "key_scene_id";
    String KEY_LAUNCH_SCENE_LOADING = "key_launch_scene_loading";
    String KEY_LAUNCH_CO_CREATION_MODE = "key_launch_co_creation_mode";
    String KEY_LAUNCH_BACK_PRESSED = "key_launch_back_pressed";
    String ANCHOR_ID = "anchor_id";
    /**
     * The two anchor modes are the distinct values 1 and 2, so a value of 0 matches neither.
     */
    int HOST_ANCHOR = 1;
    int RESOLVE_ANCHOR = 2;
    String BUDDY_LOOK_UP_COLUMNS_DISPLAY_NAME = "display_name";
    String BUDDY_LOOK_UP_COLUMNS_GUID = "GUID";
    String BUDDY_LOOK_UP_COLUMNS_IMAGE_URI = "image_uri";
    String KEY_PRELOAD_EXPIRY = "key_preload_expiry";
    String KEY_REFRESH_NEW_PACKAGE_INSTALLED = "key_refresh_new_package_installed";

    String EDITOR_REQUEST_CATEGORY = "EDITOR_REQUEST_CATEGORY";
    String EDITOR_REQUEST_MODE = "EDITOR_REQUEST_MODE";
    String EDITOR_MODE_CREATE = "CREATE";
    String EDITOR_MODE_EDIT = "EDIT";
    String PREF_KEY_RECENT_APP_UPDATE_CHECK_TIME =
            "pref_recent_app_update_check_time";
    String PREF_KEY_APP_ONBOARDING_VIDEO_WATCHED = "pref_onboarding_video_watched";
    String PREF_KEY_APP_UPDATE_BADGE_ENABLED =
            "pref_update_badge_enabled";
    String PREF_KEY_OLD_VERSION_CHARACTER = "pref_old_version_character";
    String PREF_KEY_OLD_VERSION_MY_EMOJI = "pref_old_version_my_emoji";
    String KEY_LAST_APP_VERSION_FROM_STUB = "pref_last_app_version_from_stub";
    String PREF_KEY_SAMSUNG_ACCOUNT_CC = "pref_key_samsung_account_cc";
    String PREF_KEY_SAMSUNG_ACCOUNT_CC_TIME = "pref_key_samsung_account_cc_time";
    String PREF_KEY_NETWORK_PERMISSION_ENABLED = "pref_network_permission_enabled";
    String PREF_KEY_GIPHY_PERMISSION_ENABLED = "pref_giphy_permission_enabled";
    String PREF_KEY_REGISTER_STATUS_LOGGING = "pref_register_status_logging";
    String PREF_KEY_SELECTED_STICKER_INFO = "selected_sticker_info";
    String PREF_KEY_SPLASH_SCREEN_SHOWN = "pref_splash_screen_shown";

    /**
     * All request codes in this interface are distinct, including the ones further down (2035, 257
     * and 100), so a result callback can tell them apart.
     */
    int REQUEST_CODE_MORE_SETTING = 2000;
    int REQUEST_CODE_LOCATION_PERMISSION = 2001;
    int REQUEST_CODE_NETWORK_SETTING = 2300;
    int REQUEST_CODE_PERMISSION = 2200;

    /**
     * TimeUnit converts two days to 172,800,000 milliseconds when the interface is initialized.
     */
    long APP_UPDATE_CHECK_INTERVAL = TimeUnit.DAYS.toMillis(2);
    String INTENT_ACTION_ANOTHER_CAMERA_LAUNCHED =
            "com.sec.android.intent.action.ANOTHER_CAMERA_LAUNCHED";
    String INTENT_ACTION_VOLUME_STATE_CHANGED = "android.os.storage.action.VOLUME_STATE_CHANGED";
    String INTENT_EXTRA_KEY_VOLUME_STATE = "android.os.storage.extra.VOLUME_STATE";
    String INTENT_ACTION_STOP_VOICE_NOTE = "com.sec.android.app.voicenote.rec_save";
    String INTENT_ACTION_STOP_VOICE_RECORDER = "com.sec.android.app.voicerecorder.rec_save";
    String INTENT_ACTION_STOP_VOICE_NOTE_PERMISSION = "com.sec.android.app.voicenote.Controller";

    int SEP_2802 = 2802;
    int REQUEST_CODE_CHECK_SETTINGS = 2035;
    /**
     * The floating-point numerators matter here: 16 / 9 in integer arithmetic would give 1,
     * whereas 16.0 / 9 gives about 1.778 and 4.0 / 3 about 1.333.
     */
    double ASPECT_RATIO_16_9 = 16.0 / 9;
    double ASPECT_RATIO_4_3 = 4.0 / 3;
    double ASPECT_RATIO_1_1 = 1.0;

    int ONE_SECOND = 1;
    /**
     * With a 1000 ms tick, the 60000 ms limit is reached after 60 ticks; the unlimited value of -1
     * lies below any real duration.
     */
    int DURATION_RECORDING_DEFAULT_TICK_INTERVAL = 1000;
    int LIMITED_RECORDING_TIME = 60000;
    int UNLIMITED_RECORDING_TIME = -1;

    String AP_THERMISTOR_PATH = "/sys/class/sec/sec-ap-thermistor/temperature";

    /**
     * These values overlap as bit flags: ROT_180 (0x03) is FLIP_H | FLIP_V, and ROT_270 (0x07) is
     * ROT_90 | FLIP_H | FLIP_V. A mask test for FLIP_H therefore also matches ROT_180 and ROT_270.
     */
    int HAL_TRANSFORM_ROT_0 = 0x00;
    int HAL_TRANSFORM_ROT_90 = 0x04;
    int HAL_TRANSFORM_ROT_180 = 0x03;
    int HAL_TRANSFORM_FLIP_H = 0x01;
    int HAL_TRANSFORM_FLIP_V = 0x02;
    int HAL_TRANSFORM_ROT_270 = 0x07;

    /**
     * The picking effects run contiguously from 0 to 4, with 0 meaning no effect.
     */
    int PICKING_EFFECT_NONE = 0;
    int PICKING_EFFECT_BOUNCE_ON_SPOT = 1;
    int PICKING_EFFECT_FLOAT = 2;
    int PICKING_EFFECT_HOP_ORIGINAL = 3;
    int PICKING_EFFECT_SPIN_ROTATE = 4;
    String DEAD_ZONE_V2_COMMAND = "0.69%,3.61%,5.07%,3.61%";

    /**
     * These four states are not contiguous (0, 2, 5, 7), so they cannot be treated as an index
     * range.
     */
    int MEDIA_UNMOUNTED = 0;
    int MEDIA_MOUNTED = 2;
    int MEDIA_EJECTING = 5;
    int MEDIA_REMOVED = 7;

    String SA_INTENT_ACTION = "com.msc.action.samsungaccount.REQUEST_SERVICE";
    String SA_INTENT_CLASS_NAME = "com.msc.sa.service.RequestService";
    String SA_INTENT_PACKAGE_NAME = "com.osp.app.signin";
    int SA_REQ_CODE_GET_CC = 257;
    String SA_CC_RESULT_NONE = "NONE";
    String SA_CC_RESULT_FAIL = "FAIL";
    /**
     * 24 * 60 * 60 * 1000 is evaluated in int arithmetic as 86,400,000, which fits in an int, and
     * is then widened to long. A span of 30 days written the same way would give 2,592,000,000 and
     * overflow before the widening.
     */
    long SA_CHECK_INTERVAL = 24 * 60 * 60 * 1000;
    int TIME_OUT_OVERHEAT_FINISH = 5000;
    /**
     * Network timeouts in milliseconds: 8 seconds to connect and 9 seconds to read.
     */
    int CONNECTION_TIMEOUT = 8000;
    int READ_TIMEOUT = 9000;
    int DP_420 = 420;
    int DP_589 = 589;
    int DP_960 = 960;
    int DP_411 = 411;
    int DP_1920 = 1920;
    String GIPHY_LICENSE_URL = "https://giphy.com/privacy";
    String TENOR_LICENSE_URL = "https://tenor.com/legal-privacy";
    String MICROSOFT_LICENSE_URL = "https://privacy.microsoft.com/en-us/privacystatement";

    String INTENT_KEY_CONTENT_ID = "INTENT_KEY_CONTENT_ID";
    String INTENT_KEY_BODY_TYPE = "INTENT_KEY_BODY_TYPE";
    int CC_REQUEST_ID = 100;

    int SECONDS_IN_AN_HOUR = 3600;
    /**
     * Derived as 3600 * 1000 = 3,600,000, so changing SECONDS_IN_AN_HOUR changes this value too.
     */
    int MILLISECONDS_IN_AN_HOUR = SECONDS_IN_AN_HOUR * 1000;
    int SECONDS_IN_A_MINUTE = 60;
    String PERFORMANCE_TAG = "SpaceARPerformance";

}
