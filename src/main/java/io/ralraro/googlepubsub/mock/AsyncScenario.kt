/*
 * Scenarios read from a specification and the contract tests they generate. A send-receive test
 * has the mock send its message and then await each reply; a failure scenario stands for an
 * example file that could not be read, and its one test fails.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Resolver
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.OperationType

abstract class AsyncScenario {
    abstract fun generateTests(): List<AsyncContractTest>

    abstract fun topics(): List<String>

    abstract fun receiveTopicNames(): List<String>
}

interface AsyncContractTest {
    val testName: String

    fun execute(googlePubSubMock: GooglePubSubMock): SendReceiveMessageResult
}

data class SendReceiveContractTest(
    val exampleName: String,
    val sendMessage: GooglePubSubMessage,
    val receiveMessages: List<GooglePubSubMessage>,
    val isOnlyReceiveScenario: Boolean = false,
    val resolver: Resolver? = null,
) : AsyncContractTest {
    override val testName: String = exampleName

    override fun execute(googlePubSubMock: GooglePubSubMock): SendReceiveMessageResult {
        if (!isOnlyReceiveScenario) {
            val sent = googlePubSubMock.sendMessage(sendMessage.topic, OperationType.PUBLISH, sendMessage)
            if (!sent.isSuccess()) return sent
        }
        receiveMessages.forEach {
            val received = googlePubSubMock.awaitMessageOnTopic(it.topic, OperationType.SUBSCRIBE, it)
            if (!received.isSuccess()) return received
        }
        return SendReceiveMessageResult(true)
    }
}

data class FailureScenario(val name: String) : AsyncScenario() {
    override fun generateTests(): List<AsyncContractTest> = listOf(object : AsyncContractTest {
        override val testName: String = name

        override fun execute(googlePubSubMock: GooglePubSubMock) = SendReceiveMessageResult(
            false,
            "The external example $name is not in the correct format. Please see if there are any missing or incorrect keys."
        )
    })

    override fun topics(): List<String> = emptyList()

    override fun receiveTopicNames(): List<String> = emptyList()
}
