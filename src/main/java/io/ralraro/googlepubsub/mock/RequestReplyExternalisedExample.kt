/*
 * Holds a serializable request-reply example: one published message and the messages expected in
 * reply, each with a topic, JSON payload and headers.
 */
package io.ralraro.googlepubsub.mock

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class RequestReplyExternalisedExample(
    @JsonNames("name")
    val name: String? = null,

    @JsonNames("publish", "receive")
    val publish: ExamplePayload,

    @JsonNames("subscribe", "send")
    val subscribe: List<ExamplePayload>,
) {
    @Serializable
    data class ExamplePayload(
        val topic: String,
        val payload: JsonElement,
        val headers: Map<String, JsonElement> = emptyMap(),
    ) {
        fun headersAsJsonString(): Map<String, String> = headers.mapValues { (_, value) ->
            when {
                // String primitives yield their raw text, so header "abc" becomes abc without
                // quotes; numbers, booleans, objects and arrays keep their JSON text through
                // toString.
                value is JsonPrimitive && value.isString -> value.content
                else -> value.toString()
            }
        }
    }
}
