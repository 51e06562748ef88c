/* Stand-in for ARCore's NotTrackingException (com.google.ar.core is not served): thrown by the ARCore stand-in. */
package com.google.ar.core.exceptions;

public class NotTrackingException extends IllegalStateException {
    public NotTrackingException() {
    }

    public NotTrackingException(String message) {
        super(message);
    }
}
