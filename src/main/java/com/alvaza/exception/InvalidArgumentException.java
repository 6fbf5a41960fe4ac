package com.alvaza.exception;

/**
 * Checked exception holding just a message, no cause.
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
