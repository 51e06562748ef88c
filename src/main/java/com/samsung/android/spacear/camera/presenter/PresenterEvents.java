/*
 * Defines the events that presenters exchange and posts them on the default EventBus. Constants
 * built with true report isUIEvent() as true; the others report false. Enum constants are single
 * shared instances, so a re-edit node id or type set on a constant stays in place, and is seen by
 * every holder of that constant, until it is overwritten.
 */
package com.samsung.android.spacear.camera.presenter;

import org.greenrobot.eventbus.EventBus;

class PresenterEvents {
    enum Event {
        EVENT_PREVIEW_TOUCH,
        EVENT_ARCORE_ERROR,
        EVENT_VIDEO_TIP_TEXT,
        EVENT_VIDEO_TIP_PICK,
        EVENT_TEXT_EXTRUSION,
        EVENT_POPUP_TIP_VISIBLE,
        EVENT_POPUP_TIP_INVISIBLE,
        EVENT_DONE_POPUP,

        SPACE_AR_MAIN_SCREEN(true),
        SPACE_AR_DRAWER_SCREEN(true),
        SPACE_AR_DRAWER_SUB_SCREEN(true),
        SPACE_AR_PLACING_SCREEN(true),
        SPACE_AR_PLACED_SCREEN(true),
        SPACE_AR_FLOATING_SCREEN(true),
        SPACE_AR_RECORDING_SCREEN(true),
        SPACE_AR_SAVE_SCENE_SCREEN(true),
        SPACE_AR_RECAPTURE_SCREEN(true),
        SPACE_AR_REEDIT_SCREEN(true);

        /**
         * Mutable state on a shared enum constant: mReeditType is -1 and mReeditNodeId is null
         * until a setter runs, and the values are not reset after each post.
         */
        private boolean mIsUIEvent = false;
        private String mReeditNodeId;
        private int mReeditType = -1;

        Event() {
        }

        Event(boolean isUIEvent) {
            mIsUIEvent = isUIEvent;
        }

        public String getReeditNodeId() {
            return mReeditNodeId;
        }

        public void setReeditNodeId(String reeditGameNodeId) {
            this.mReeditNodeId = reeditGameNodeId;
        }

        public int getReeditType() {
            return mReeditType;
        }

        public void setReeditType(int reeditTye) {
            this.mReeditType = reeditTye;
        }

        public boolean isUIEvent() {
            return mIsUIEvent;
        }
    }


    private PresenterEvents() {
    }

    /**
     * Every call goes to the same default EventBus instance. Delivery depends on which subscribers
     * are registered with that bus.
     */
    public static void post(Event event) {
        EventBus.getDefault().post(event);
    }
}
