package com.samsung.android.camera.core2;

import java.util.Locale;
import java.util.Objects;

public final class MakerPrivateCommand {
    /**
     * An interface for request commands regarding on Slowmotion Event.
     *
     * @see MakerPrivateCommand
     */
    public static final MakerPrivateCommand REQUEST_SLOWMOTION_EVENT_RESULT = new MakerPrivateCommand(
            "request_slowmotion_event_result", MakerPrivateCommand.ID.REQUEST_SLOWMOTION_EVENT_RESULT);

    private final String mCommandName;

    private final MakerPrivateCommand.ID mCommandID;

    /**
     * Private, so the only instances are the constants declared in this class.
     */
    private MakerPrivateCommand(String name, MakerPrivateCommand.ID id) {
        mCommandName = name;
        mCommandID = id;
    }

    @Override
    public boolean equals(Object o) {
        // Object.equals only matches the same instance, so distinct instances with the same name
        // and ID are compared field by field.
        boolean isEquals = super.equals(o);
        if (!isEquals) {
            if ((o instanceof MakerPrivateCommand)) {
                MakerPrivateCommand command = (MakerPrivateCommand) o;
                isEquals = Objects.equals(command.mCommandName, mCommandName) && Objects.equals(command.mCommandID, mCommandID);
            }
        }
        return isEquals;
    }

    /**
     * Obtains the command ID type.
     * Only predefined commands are allowed.
     */
    public MakerPrivateCommand.ID getID() {
        return mCommandID;
    }

    /**
     * Obtains the readable string of the command name.
     */
    public String getName() {
        return mCommandName;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, so equal commands always share a hash
        // code.
        return Objects.hash(mCommandID, mCommandName);
    }

    @Override
    public String toString() {
        // Gives, for example, "MakerPrivateCommand(request_slowmotion_event_result)".
        return String.format(Locale.UK, "%s(%s)", this.getClass().getSimpleName(), mCommandName);
    }

    public enum ID {
        /**
         * Predefined commands for Slowmotion Event Capture.
         */
        REQUEST_SLOWMOTION_EVENT_RESULT
    }
}
