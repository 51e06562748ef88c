/* Stand-in for ARCore's NotYetAvailableException (com.google.ar.core is not served): thrown by the ARCore stand-in. */
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException() {
    }

    public NotYetAvailableException(String message) {
        super(message);
    }
}
