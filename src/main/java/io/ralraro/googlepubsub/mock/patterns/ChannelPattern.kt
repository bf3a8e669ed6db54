/*
 * The patterns of an AsyncAPI 2.6 channel: its operations keyed "publish" / "subscribe", its
 * parameters and its Pub/Sub topic name.
 */
package io.ralraro.googlepubsub.mock.patterns

import io.ralraro.core.pattern.Pattern
import io.ralraro.googlepubsub.mock.MessageExample

data class ChannelPattern(
    val operationPatterns: Map<String, OperationPattern>,
    val parameterPatterns: Map<String, Pattern>,
    val topicName: String,
)

data class OperationPattern(
    val messagePattern: MessagePattern,
    val examples: List<MessageExample>,
    val operationName: String,
    val description: String,
)
