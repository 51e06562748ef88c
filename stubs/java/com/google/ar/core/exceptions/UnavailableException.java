/* Stand-in for ARCore's UnavailableException (com.google.ar.core is not served): thrown by the ARCore stand-in. */
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
    public UnavailableException() {
    }

    public UnavailableException(String message) {
        super(message);
    }
}
