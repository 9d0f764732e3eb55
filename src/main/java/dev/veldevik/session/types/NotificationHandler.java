/*
 * Consumes the data of one incoming notification and produces no reply.
 */
package dev.veldevik.session.types;

@FunctionalInterface
public interface NotificationHandler<T> {
    // What it throws is printed; a notification is never answered.
    void handle(T data) throws Exception;
}
