/*
 * An AsyncAPI operation as the mock checks it: its channel (the Pub/Sub topic), its action, its
 * message, its reply and where the correlation ids lie; and the example and side-effect data.
 */
package io.ralraro.googlepubsub.mock.spec

import io.ralraro.googlepubsub.mock.patterns.MessagePattern

enum class AsyncAction {
    SEND, RECEIVE;

    override fun toString(): String = name.lowercase()
}

data class AsyncOperationPattern(
    val channel: String,
    val action: AsyncAction,
    val messagePattern: MessagePattern?,
    val replyChannel: String? = null,
    val replyMessagePattern: MessagePattern? = null,
    val correlationIdLocation: String = "",
    val replyCorrelationIdLocation: String = "",
)

data class AsyncExample(
    val name: String,
    val channelName: String,
    val operation: String,
    val payload: String,
    val headers: Map<String, String>,
)

data class RalraroSideEffect(val command: String)

class RalraroTrigger
