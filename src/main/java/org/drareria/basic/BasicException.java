/*
 * Wraps a message, and optionally the cause it stems from, so callers must catch or declare it.
 */
package org.drareria.basic;

/**
 * Checked exception of the TSE server.
 */
public class BasicException extends Exception {

    private static final long serialVersionUID = 1L;

    public BasicException(String message) {
        super(message);
    }

    public BasicException(String message, Throwable cause) {
        super(message, cause);
    }
}
