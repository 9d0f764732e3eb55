/*
 * Holds a method handler's outcome and turns the chosen side into JSON for the reply.
 */
package dev.veldevik.session.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** A method handler's answer: a value for a response, or an error value for an error response. */
public record SessionResult<T, E>(T value, E error, boolean isError) {
    public static <T, E> SessionResult<T, E> ok(T value) {
        return new SessionResult<>(value, null, false);
    }

    /**
     * isError is stored on its own, so error(null) still counts as an error.
     */
    public static <T, E> SessionResult<T, E> error(E error) {
        return new SessionResult<>(null, error, true);
    }

    /**
     * Maps whichever side isError selects, so ok(IntNode 5) gives the node 5 and error("boom")
     * gives the text node "boom".
     */
    public JsonNode getJsonNode(ObjectMapper mapper) {
        return mapper.valueToTree(isError ? error : value);
    }
}
