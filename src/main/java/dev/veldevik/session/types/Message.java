/*
 * Defines the JSON messages the sessions exchange, with Jackson storing the kind in a "type"
 * property. A request looks like {"type":"request","id":1,"method":"echo","data":2}, and its
 * answer looks like {"type":"response","id":1,"result":2}. Responses and errors repeat the
 * request's id, while notifications carry none.
 */
package dev.veldevik.session.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;

// A request and a notification carry the same fields, so the kind travels as a named property.
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = Message.Request.class, name = "request"),
    @JsonSubTypes.Type(value = Message.Response.class, name = "response"),
    @JsonSubTypes.Type(value = Message.ErrorResponse.class, name = "error"),
    @JsonSubTypes.Type(value = Message.Notification.class, name = "notification")
})
public sealed interface Message {
    record Request(int id, String method, JsonNode data) implements Message {}

    record Response(int id, JsonNode result) implements Message {}

    record ErrorResponse(int id, JsonNode error) implements Message {}

    record Notification(String method, JsonNode data) implements Message {}
}
