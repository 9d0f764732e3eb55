/*
 * Computes the answer to one incoming request from its id and data, as either a value or an error
 * value.
 */
package dev.veldevik.session.types;

@FunctionalInterface
public interface MethodHandler<Req, Res, Err> {
    // What it throws is sent back as an error response with the exception's message.
    SessionResult<Res, Err> handle(int id, Req data) throws Exception;
}
