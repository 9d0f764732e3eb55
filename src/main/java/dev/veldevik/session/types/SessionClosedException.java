/*
 * Unchecked failure for work on a closed session, which Session.close hands to its listener.
 */
package dev.veldevik.session.types;

public class SessionClosedException extends RuntimeException {
    public SessionClosedException(String message) {
        super(message);
    }

    public SessionClosedException(String message, Throwable cause) {
        super(message, cause);
    }
}
