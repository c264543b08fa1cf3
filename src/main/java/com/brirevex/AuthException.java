package com.brirevex;

/**
 * Unchecked error thrown by the servlet commands, the discovery items and the mail sender. Only
 * the message is kept; the source and code the callers pass are not read anywhere.
 */
public class AuthException extends RuntimeException {

    public AuthException(String message) {
        super(message);
    }

    public AuthException(int code, String message) {
        super(message);
    }

    public AuthException(String source, int code, String message) {
        super(message);
    }
}
