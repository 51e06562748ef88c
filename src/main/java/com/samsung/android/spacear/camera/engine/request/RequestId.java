/*
 * Numbers each request kind. The number feeds Request.hashCode, while equality uses the constant
 * itself. Values rise with declaration order from 100 to 800 and cluster by hundreds: opening near
 * 100, connecting and maker setup in the 200s and 300s, preview at 400, stop preview, capture,
 * recording and settings in the 500s, errors at 600 and closing at 800. The numbers are unique but
 * leave gaps.
 */
package com.samsung.android.spacear.camera.engine.request;

public enum RequestId {
    OPEN_CAMERA(100),
    OPEN_AR_CORE_CAMERA(101),
    NOTIFY_SWITCH_CAMERA_PREPARED(190),
    START_CONNECTING_MAKER(200),
    CONNECT_MAKER(300),
    INITIALIZE_MAKER(310),
    INITIALIZE_ARCORE_MAKER(312),
    WAIT_PREVIEW_SURFACE(320),
    CHANGE_PREVIEW_SURFACE_SIZE(321),
    PREPARE_MAKER(330),
    PREPARE_MEDIA_RECORDER(331),
    START_PREVIEW(400),
    PREPARE_START_PREVIEW(410),
    STOP_PREVIEW(500),
    PREPARE_TAKE_PICTURE(510),
    WAIT_AE_AF_TRIGGER_STATE_CHANGED(511),
    CANCEL_PREPARE_TAKE_PICTURE(512),
    CANCEL_AUTO_FOCUS(514),
    TAKE_PREVIEW_PICTURE(526),
    START_VIDEO_RECORDING(540),
    PAUSE_VIDEO_RECORDING(550),
    RESUME_VIDEO_RECORDING(551),
    TAKE_VIDEO_SNAPSHOT(552),
    STOP_VIDEO_RECORDING(553),
    CANCEL_VIDEO_RECORDING(554),
    RELEASE_MEDIA_RECORDER(555),
    SET_PRIVATE_SETTING(560),
    APPLY_SETTINGS(561),
    SET_ORIENTATION(564),
    TAKE_PREVIEW_SNAPSHOT(570),
    NOTIFY_START_VIDEO_RECORDING_PREPARED(591),
    HANDLE_CAMERA_ERROR(600),
    CLOSE_CAMERA(800);

    /**
     * Must stay unique across constants so that hash codes of different request kinds do not
     * collide.
     */
    private int mId;

    RequestId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
