package com.samsung.android.spacear.scene.ui.presenter;

import org.greenrobot.eventbus.EventBus;

/**
 * Class that supports posting presenter events from anyone to all registered listeners
 */
class PresenterEvents {

    /**
     * Defines an event which will be broadcasted.
     */
    enum Event {
        // Event to refresh the scene list
        EVENT_REFRESH_SCENE_LIST
    }

    /**
     * Constructor to avoid this class being instantiated externally.
     */
    private PresenterEvents() {
    }

    /**
     * Post an event which will be received by all listeners.
     *
     * @param event The event to post. See {@link Event}
     */
    public static void post(Event event) {
        // Uses the default EventBus, so only subscribers registered on that same bus receive the
        // event.
        EventBus.getDefault().post(event);
    }
}
