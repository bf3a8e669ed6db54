/*
 * Message data passed between the mock, its patterns and its verification.
 */
package io.ralraro.googlepubsub.mock.model

import io.ralraro.core.value.Value

data class Expectation(val topic: String, val count: Int)

data class GooglePubSubMessageError(val message: GooglePubSubMessage, val error: String)

/** The headers are JSON text. */
data class MessageData(val payload: String, val headers: String = "")

data class MessageValue(val payload: Value?, val headers: Value?)

data class VerificationResult(val success: Boolean, val errors: List<String> = emptyList()) {
    fun isSuccess(): Boolean = success
}

enum class OperationType {
    PUBLISH, SUBSCRIBE, SEND, RECEIVE;

    override fun toString(): String = name.lowercase()
}
