/*
 * Compares the expected message count of each topic with the count of valid messages received on
 * it, and fails for every mismatch and every invalid message received.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.googlepubsub.mock.model.GooglePubSubMessageError
import io.ralraro.googlepubsub.mock.model.VerificationResult

class Verifier(
    private val expectedCounts: Map<String, Int>,
    private val publishCounts: Map<String, Int>,
    private val invalidMessages: List<GooglePubSubMessageError>,
) {
    fun result(): VerificationResult {
        val countErrors = expectedCounts.mapNotNull { (topic, expected) ->
            val received = publishCounts[topic] ?: 0
            if (received == expected) null
            else "Expected $expected message(s) on topic $topic but received $received"
        }
        val invalidMessageErrors = invalidMessages.map {
            "Invalid message received on topic ${it.message.topic}: ${it.error}"
        }
        val errors = countErrors + invalidMessageErrors
        return VerificationResult(errors.isEmpty(), errors)
    }
}
