/*
 * The mock that contract tests run against: it starts and stops, sends schema-checked messages,
 * awaits messages on topics and takes expected message counts.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.OperationType
import io.ralraro.googlepubsub.mock.model.VerificationResult

interface GooglePubSubMock {
    fun start(createTopics: Boolean)

    fun stop(waitTimeoutInMilliseconds: Int): VerificationResult

    fun sendMessage(topic: String, operationType: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult

    fun awaitMessageOnTopic(topic: String, operationType: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult

    fun addExpectations(expectations: List<Expectation>)
}

data class SendReceiveMessageResult(val success: Boolean, val message: String = "") {
    fun isSuccess(): Boolean = success
}

val newLine: String = System.lineSeparator()
