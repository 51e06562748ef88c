/* Stand-in for ARCore's SessionPausedException (com.google.ar.core is not served): thrown by the ARCore stand-in. */
package com.google.ar.core.exceptions;

public class SessionPausedException extends IllegalStateException {
    public SessionPausedException() {
    }

    public SessionPausedException(String message) {
        super(message);
    }
}
