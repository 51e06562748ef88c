/*
 * Defines a checked camera exception that carries a Type constant, so callers can branch on
 * getType instead of parsing text. Each constructor builds its message from the type's name, id
 * and default text, plus an optional detail message and the cause's message.
 */
package com.samsung.android.camera.core2.exception;

import android.util.AndroidException;

import java.util.Locale;

public class CamDeviceException extends AndroidException {
    private final Type mType;

    /**
     * Constructs an CamDeviceException with the specified type.
     *
     * @param type the detailed reason for the exception.
     */
    public CamDeviceException(Type type) {
        // The message is only the type's default text, e.g. NO_CAPTURE_SESSION gives "There is no
        // capture session", without the name and id prefix that the detail-message forms add.
        super(type.getDefaultMessage());

        this.mType = type;
    }

    /**
     * Constructs an CamDeviceException with the specified type and detail message.
     *
     * @param type the detailed reason for the exception.
     * @param message the detail message for this exception.
     */
    public CamDeviceException(Type type, String message) {
        // E.g. ILLEGAL_ARGUMENT with "bad size" yields "ILLEGAL_ARGUMENT (41): bad size".
        super(getCombinedMessage(type, message));

        this.mType = type;
    }

    public CamDeviceException(Type type, String message, Throwable cause) {
        // Applies both helpers in turn, e.g. "INVALID_OPERATION (42): busy, cause: <cause
        // message>"; only the cause's message text is kept, and the Throwable itself is not handed
        // to super.
        super(getCombinedMessage(getCombinedMessage(type, message), cause));

        this.mType = type;
    }

    public CamDeviceException(Type type, Throwable cause) {
        // Unlike the detail-message forms, there is no name and id prefix here: "Invalid
        // operation, cause: <cause message>".
        super(getCombinedMessage(type.getDefaultMessage(), cause));

        this.mType = type;
    }

    private static String getCombinedMessage(Type type, String message) {
        // The fixed locale keeps the %d output independent of the device's default locale.
        return String.format(Locale.UK, "%s (%d): %s", type.name(), type.getId(), message);
    }

    private static String getCombinedMessage(String message, Throwable cause) {
        // A cause whose message is null renders as "null", since %s formats null that way.
        return String.format(Locale.UK, "%s, cause: %s", message, cause.getMessage());
    }

    public final Type getType() {
        return mType;
    }

    /**
     * Each constant pairs a numeric id, unique across the constants, with the message used when no
     * detail text is given.
     */
    public enum Type {
        NO_CAPTURE_SESSION(1, "There is no capture session"),

        NO_PREVIEW_SURFACE(11, "There is no preview surface"),
        NO_RECORD_SURFACE(12, "There is no record surface"),
        NO_PREVIEW_EXTRA_SURFACE(13, "There is no preview extra surface"),
        NO_PREVIEW_IMAGE_READER(14, "There is no preview image reader"),
        NO_PICTURE_IMAGE_READER(15, "There is no picture image reader"),
        NO_PICTURE_IMAGE_WRITER(16, "There is no picture image writer"),
        NO_THUMBNAIL_IMAGE_READER(17, "There is no thumbnail image reader"),
        NO_PREVIEW_DEPTH_READER(18, "There is no preview depth reader"),
        NO_PICTURE_DEPTH_READER(19, "There is no picture depth reader"),

        NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION(21, "There is no deferred preview output configuration"),
        NO_REQUEST_BUILDER(31, "There is no request builder"),

        ILLEGAL_ARGUMENT(41, "Illegal argument"),
        INVALID_OPERATION(42, "Invalid operation"),
        UNSUPPORTED_OS_VERSION(43, "Unsupported OS version"),
        UNSUPPORTED_OPERATION(44, "Unsupported operation"),;

        int id;
        String defaultMessage;

        Type(int id, String message) {
            this.id = id;
            this.defaultMessage = message;
        }

        public int getId() {
            return id;
        }

        public String getDefaultMessage() {
            return defaultMessage;
        }
    }
}
