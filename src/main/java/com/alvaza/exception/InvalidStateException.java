package com.alvaza.exception;

/**
 * Checked exception built from a message string only.
 */
public class InvalidStateException extends Exception {

    public InvalidStateException(String message) {
        super(message);
    }
}
