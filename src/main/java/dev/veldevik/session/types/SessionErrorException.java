/*
 * Unchecked exception that carries the remote side's JSON error payload.
 */
package dev.veldevik.session.types;

import com.fasterxml.jackson.databind.JsonNode;

public class SessionErrorException extends RuntimeException {
    private final JsonNode error;

    public SessionErrorException(JsonNode error) {
        // A text node gives its bare string, other nodes their JSON text, and null gives "null".
        super(error == null
            ? "null"
            : error.isTextual() ? error.asText() : error.toString());
        this.error = error;
    }

    public JsonNode getError() {
        return error;
    }
}
