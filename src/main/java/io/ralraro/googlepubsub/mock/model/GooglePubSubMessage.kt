/*
 * Holds one Pub/Sub message: its topic, its raw payload string, its string headers and optional
 * test metadata. Its helpers turn the headers into JSON or into parsed values, and compare a
 * message with this one by topic, parsed payload and headers.
 */
package io.ralraro.googlepubsub.mock.model

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import io.ralraro.googlepubsub.mock.spec.RalraroSideEffect
import io.ralraro.googlepubsub.mock.spec.RalraroTrigger

data class GooglePubSubMessage(
    val topic: String,
    val payload: String,
    val headers: Map<String, String> = emptyMap(),
    val trigger: RalraroTrigger? = null,
    val messagePattern: MessagePattern? = null,
    val sideEffectCheck: RalraroSideEffect? = null,
) {
    fun headersAsJsonString(): String {
        val objectMapper = ObjectMapper()
        return objectMapper.writeValueAsString(headers)
    }

    /**
     * A header value that parses as a JSON object becomes a Map, and any other value stays a raw
     * string: "{\"a\":1}" becomes a map, and "abc" stays "abc". A value of "null" parses to null,
     * so the !! throws, the exception is caught, and the string is kept.
     */
    fun parsedHeaders(): Map<String, Any> {
        val objectMapper = ObjectMapper()

        return headers.mapValues { (_, value) ->
            try {
                objectMapper.readValue(value, Map::class.java)!!
            } catch (_: Exception) {
                value
            }
        }
    }

    /**
     * The comparison is one-sided. This message's headers are the expectation, extra headers on
     * the other message are ignored, and empty expected headers match any headers. Spaces are
     * stripped before comparing, so "{a: 1}" equals "{a:1}", and a missing key gives null, which
     * never matches.
     */
    fun equalTo(message: GooglePubSubMessage): Boolean {
        val expectedHeaders = parsedJSONObject(ObjectMapper().writeValueAsString(headers)).jsonObject
        val actualHeaders =
            parsedJSONObject(ObjectMapper().writeValueAsString(message.headers)).jsonObject

        val headersMatch =
            expectedHeaders.isEmpty() || expectedHeaders.all { (key, expectedValue) ->
                expectedValue.toStringLiteral().replace(" ", "") ==
                    actualHeaders[key]?.toStringLiteral()?.replace(" ", "")
            }
        return this.topic == message.topic &&
            parsedValue(this.payload) == parsedValue(message.payload) &&
            headersMatch
    }
}
