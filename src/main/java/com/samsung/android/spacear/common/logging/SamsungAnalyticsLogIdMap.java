/*
 * Central table of the string ids used for Samsung Analytics logging: SCREEN_* values name
 * screens, EVENT_* values name user actions grouped under the screen blocks they belong to, and
 * the smaller tables give detail codes. In SamsungAnalyticsLogUtil, a screen id given to
 * setSAScreenId is stored and attached to each later sendSALog call, whose event argument is an
 * EVENT_* string and whose detail argument is put under the "det" dimension. Nothing is computed
 * here; every member is a compile-time constant.
 */
package com.samsung.android.spacear.common.logging;

/**
 * Default SA Logs map.
 * Also includes SA log id for AR Doodle
 *
 */

public class SamsungAnalyticsLogIdMap {

    private static final String TAG = "SALogIdMap";

    /**
     * Ids are strings, not numbers, so leading zeros count: "001" and "1" are different values.
     */
    public static final String SCREEN_SCENE_LIST = "001";
    public static final String SCREEN_SCENE_DETAIL_VIEW = "002";
    public static final String SCREEN_SCENE_CREATION = "003";
    public static final String SCREEN_3D_TEXT_CREATION = "004";
    public static final String SCREEN_AR_DOODLE_DRAW = "005";
    public static final String SCREEN_PICKING = "006";
    public static final String SCREEN_IMPORT_MEDIA = "007";
    public static final String SCREEN_GIF = "008";
    public static final String SCREEN_SAVE_SCENE = "010";
    public static final String SCREEN_SCENE_RESOLVE = "011";

    public static final String SCREEN_VIEW_SCENE = "0012";

    //---------------------------------------------------------------------------
    // Scene List
    //---------------------------------------------------------------------------

    public static final String EVENT_SEARCH_SCENE = "0001";
    /**
     * Each EVENT_* id is sent with whichever screen id was set last, so setSAScreenId should run
     * for the scene list before these go out; otherwise they are tagged with the previous screen,
     * or dropped by sendSALog if no screen id has been set yet.
     */
    public static final String EVENT_APP_SETTINGS = "0002";
    public static final String EVENT_SCENE_CARD_DETAIL_MAP = "0003";
    public static final String EVENT_SCENE_CARD_DETAIL_TRAY = "0004";
    public static final String EVENT_RESOLVE_SCENE = "0005";
    public static final String EVENT_NEW_SCENE = "0006";
    public static final String EVENT_SCENE_SORTING = "0007";

    /**
     * Sorting codes are ints rather than strings, so they fit the long value of sendSALog(event,
     * long); for example, EVENT_SCENE_SORTING with SCENE_SORTING_NAME would send the value 3.
     */
    public static final int SCENE_SORTING_DATE = 1;
    public static final int SCENE_SORTING_DISTANCE = 2;
    public static final int SCENE_SORTING_NAME = 3;

    //---------------------------------------------------------------------------
    // Scene Detail View
    //---------------------------------------------------------------------------

    public static final String EVENT_EDIT_SCENE_TITLE = "0008";

    //---------------------------------------------------------------------------
    // View Scene
    //---------------------------------------------------------------------------

    public static final String EVENT_VIEW_SCENE = "0009";

    //---------------------------------------------------------------------------
    // Scene creation
    //---------------------------------------------------------------------------

    public static final String EVENT_DELETE_ALL = "0010";
    /**
     * sendSALog sends only the event string, the screen id and an optional detail or value, so
     * each EVENT_* value must stay unique, or two actions on the same screen could not be told
     * apart.
     */
    public static final String EVENT_SAVE_SCENE = "0011";

    //---------------------------------------------------------------------------
    // AR Doodle
    //---------------------------------------------------------------------------

    public static final String EVENT_3D_TEXT = "0012";
    /**
     * The EVENT_REEDIT_SCENE_* ids further down match these by name, with "01" in place of "00",
     * from "0010"/"0110" through "0021"/"0121"; for example, EVENT_3D_TEXT "0012" pairs with
     * EVENT_REEDIT_SCENE_3D_TEXT "0112".
     */
    public static final String EVENT_AR_DOODLE = "0013";
    public static final String EVENT_GIF = "0014";
    public static final String EVENT_PICKING = "0015";
    public static final String EVENT_IMPORT = "0016";
    public static final String EVENT_GALLERY = "0017";
    public static final String EVENT_TAP_FOR_PHOTO = "0018";
    public static final String EVENT_LONG_HOLD_FOR_VIDEO = "0019";
    public static final String EVENT_VIEW_SCENE_LIST = "0020";
    public static final String EVENT_BACK = "0021";
    public static final String EVENT_TWO_FINGER_ATTACH_DETACH = "0023";
    public static final String EVENT_DRAG_AND_DELETE = "0024";
    public static final String EVENT_LONG_TAP_TO_REEDIT = "0025";

    //---------------------------------------------------------------------------
    // 3DText creation
    //---------------------------------------------------------------------------

    public static final String EVENT_OPEN_COLOR_OPTIONS = "0030";
    /**
     * Blocks use separate ranges such as the 0030s, 0040s, 0050s and 0060s, so a new id should be
     * checked against the whole table, not only its own block.
     */
    public static final String EVENT_OPEN_FONT_OPTIONS = "0031";
    public static final String EVENT_OPEN_TEXT_ANIMATION_OPTIONS = "0032";
    public static final String EVENT_COLOR_PICKER = "0033";
    public static final String EVENT_AMBIENT_COLOR = "0034";
    public static final String EVENT_SELECT_COLOR = "0035";
    public static final String EVENT_3D_TEXT_CREATION_DONE = "0037";
    public static final String EVENT_3D_TEXT_CLOSE_BUTTON = "0038";
    public static final String EVENT_3D_TEXT_EXTRUSION = "0039";

    //---------------------------------------------------------------------------
    // Picking
    //---------------------------------------------------------------------------

    public static final String EVENT_PICKING_DONE = "0051";
    /**
     * Declared out of numeric order, with done "0051" above rescan "0050"; only the string values
     * matter, not the order of declaration.
     */
    public static final String EVENT_RESCAN = "0050";
    public static final String EVENT_PICKING_CLOSE_BUTTON = "0052";
    public static final String EVENT_PICKING_NEW_SCAN = "0053";
    public static final String EVENT_PICKING_EFFECTS = "0054";

    //---------------------------------------------------------------------------
    // AR Doodle draw
    //---------------------------------------------------------------------------

    public static final String EVENT_DOODLE_BRUSH_THICKNESS = "0045";
    /**
     * The brush ids sit in the 0040s, between the 3D text and picking ranges, although they are
     * declared after picking.
     */
    public static final String EVENT_DOODLE_BRUSH_COLOR = "0046";

    //---------------------------------------------------------------------------
    // Media gallery
    //---------------------------------------------------------------------------

    public static final String EVENT_IMPORT_CLOSE_BUTTON = "0061";
    /**
     * These belong to the media gallery block and are separate from EVENT_IMPORT "0016" in the AR
     * Doodle block.
     */
    public static final String EVENT_IMPORT_DONE = "0062";
    public static final String EVENT_IMPORT_THUMBNAIL = "0060";

    //---------------------------------------------------------------------------
    // GIF
    //---------------------------------------------------------------------------

    public static final String EVENT_GIF_CLOSE_BUTTON = "0072";
    /**
     * The GIF ids run from "0070" (search) to "0073" (done) but are declared in a different order.
     */
    public static final String EVENT_GIF_DONE = "0073";
    public static final String EVENT_GIF_SEARCH = "0070";
    public static final String EVENT_GIF_THUMBNAIL = "0071";

    //---------------------------------------------------------------------------
    // Save Scene
    //---------------------------------------------------------------------------

    public static final String EVENT_SAVE_SCENE_CLOSE_BUTTON = "0080";
    /**
     * EVENT_SAVE_SCENE_SAVE "0081" is a different id from EVENT_SAVE_SCENE "0011" in the scene
     * creation block.
     */
    public static final String EVENT_SAVE_SCENE_SAVE = "0081";
    public static final String EVENT_SAVE_SCENE_EDIT_NAME = "0082";
    public static final String EVENT_SAVE_SCENE_CAPTURE_PREVIEW = "0083";

    //---------------------------------------------------------------------------
    // Resolve Scene
    //---------------------------------------------------------------------------

    public static final String EVENT_RESOLVE_SCENE_BACK_BUTTON = "0086";
    /**
     * The resolve result is carried by the choice of event id, failed or success, rather than by a
     * detail value.
     */
    public static final String EVENT_RESOLVE_SCENE_FAILED = "0087";
    public static final String EVENT_RESOLVE_SCENE_SUCCESS = "0088";

    //---------------------------------------------------------------------------
    // Common
    //---------------------------------------------------------------------------

    public static final String HW_BACK_KEY = "2";
    /**
     * Detail codes for sendSALog(event, detail). Values repeat across pairs: HW_BACK_KEY and
     * DONE_BUTTON are both "2", and BACK_BUTTON and DONE_KEYOBOARD are both "1". Each code is
     * therefore read only together with the event it comes with.
     */
    public static final String BACK_BUTTON = "1";
    public static final String DONE_BUTTON = "2";
    public static final String DONE_KEYOBOARD = "1";

    //---------------------------------------------------------------------------
    // Picking effects
    //---------------------------------------------------------------------------

    public static final String PICKING_EFFECT_NONE = "0";
    /**
     * Effect codes "0" to "4" are strings, so they fit the detail overload of sendSALog, not the
     * long one.
     */
    public static final String PICKING_EFFECT_BOUNCE_ON_SPOT = "1";
    public static final String PICKING_EFFECT_FLOAT = "2";
    public static final String PICKING_EFFECT_HOP_ORIGINAL = "3";
    public static final String PICKING_EFFECT_SPIN_ROTATE = "4";

    //---------------------------------------------------------------------------
    // Save and Reedit Scene
    //---------------------------------------------------------------------------

    public static final String EVENT_RESAVE_SCENE_DISCARD = "0100";
    /**
     * Resave choices use the 0100s; the reedit ids from "0110" repeat the capture-screen actions
     * as described at the AR Doodle block.
     */
    public static final String EVENT_RESAVE_SCENE_SAVE = "0101";
    public static final String EVENT_RESAVE_SCENE_CANCEL = "0102";
    public static final String EVENT_RESAVE_SCENE_SAVE_AS_NEW = "0103";
    public static final String EVENT_RESAVE_SCENE_OVERWRITE = "0104";
    public static final String EVENT_REEDIT_SCENE_DELETE_ALL = "0110";
    public static final String EVENT_REEDIT_SCENE_SAVE_SCENE = "0111";
    public static final String EVENT_REEDIT_SCENE_3D_TEXT = "0112";
    public static final String EVENT_REEDIT_SCENE_AR_DOODLE = "0113";
    public static final String EVENT_REEDIT_SCENE_GIF = "0114";
    public static final String EVENT_REEDIT_SCENE_PICKING = "0115";
    public static final String EVENT_REEDIT_SCENE_IMPORT = "0116";
    public static final String EVENT_REEDIT_SCENE_GALLERY = "0117";
    public static final String EVENT_REEDIT_SCENE_TAP_FOR_PHOTO = "0118";
    public static final String EVENT_REEDIT_SCENE_LONG_HOLD_FOR_VIDEO = "0119";
    public static final String EVENT_REEDIT_SCENE_VIEW_SCENE_LIST = "0120";
    public static final String EVENT_REEDIT_SCENE_BACK = "0121";

    /**
     * The private constructor blocks instantiation; every member is a static constant read through
     * the class name.
     */
    private SamsungAnalyticsLogIdMap() {
    }
}
