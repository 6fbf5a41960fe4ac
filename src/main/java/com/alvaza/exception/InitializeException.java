package com.alvaza.exception;

/**
 * Checked exception that carries only a message string.
 */
public class InitializeException extends Exception {

    public InitializeException(String message) {
        super(message);
    }
}
