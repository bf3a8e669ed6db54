/*
 * Builds Google Pub/Sub send/receive scenarios from external JSON example files and turns each one
 * into a single contract test. Both companion `from` factories decode the file into a
 * RequestReplyExternalisedExample and check the publish message and every subscribe message
 * against the specification's patterns. They then call createScenario, which converts payloads and
 * headers into GooglePubSubMessage values. A file that fails to decode yields a FailureScenario,
 * while a payload that fails its pattern throws ContractException. The second factory also
 * requires matching correlation ids between the request and its replies.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.patterns.ChannelPattern
import io.ralraro.googlepubsub.mock.spec.AsyncAction
import io.ralraro.googlepubsub.mock.spec.AsyncOperationPattern
import io.ralraro.googlepubsub.mock.spec.checkIfValidPayload
import io.ralraro.googlepubsub.mock.spec.correlationIdFrom
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds one outgoing message and zero or more expected replies. The factories below never set
 * isOnlyReceiveScenario or resolver, so scenarios built from files keep false and null.
 */
data class SendReceiveScenario(
    val exampleName: String,
    val sendMessage: GooglePubSubMessage,
    val receiveMessages: List<GooglePubSubMessage>,
    val isOnlyReceiveScenario: Boolean = false,
    val resolver: Resolver? = null,
) : AsyncScenario() {

    /**
     * Every scenario produces exactly one test, which carries all of the scenario's fields
     * unchanged.
     */
    override fun generateTests(): List<AsyncContractTest> {
        return listOf(SendReceiveContractTest(
            exampleName = exampleName,
            sendMessage = sendMessage,
            receiveMessages = receiveMessages,
            isOnlyReceiveScenario = isOnlyReceiveScenario,
            resolver = resolver
        ))
    }

    companion object {
        /**
         * Validates against channelPatterns, looked up by topic and then by the operation name
         * "publish" or "subscribe".
         */
        fun from(
            exampleFile: File,
            channelPatterns: Map<String, ChannelPattern> = emptyMap(),
            resolver: Resolver,
        ): AsyncScenario {
            // Reading sits outside the try, so I/O errors propagate instead of producing a
            // FailureScenario.
            val exampleText = exampleFile.readText()
            // Only decoding errors are caught here; for "order.json" the returned FailureScenario
            // is named "order".
            val externalExampleJson = try {
                Json.decodeFromString<RequestReplyExternalisedExample>(exampleText)
            } catch (e: Exception) {
                val errorMessage =
                    "The external example is not in the correct format. Please see if there are any missing or incorrect keys."
                logger.log(errorMessage + newLine + e.message)
                return FailureScenario(exampleFile.nameWithoutExtension)
            }

            externalExampleJson.let { example ->
                val publishTopic = example.publish.topic
                val publishPayloadJson = example.publish.payload.let { Json.encodeToString(it) }
                // A missing example name becomes a blank key, which drops the "with name:" part
                // from error messages.
                val publishKey = example.name ?: ""

                validateExamplePayload(
                    channelPatterns = channelPatterns,
                    key = publishKey,
                    topic = publishTopic,
                    payloadJson = publishPayloadJson,
                    resolver = resolver,
                    operation = "publish"
                )

                example.subscribe.forEach { pubSubMessage ->
                    val subscribeTopic = pubSubMessage.topic
                    val subscribePayloadJson = pubSubMessage.payload.let { Json.encodeToString(it) }
                    val subscribeKey = example.name ?: ""

                    validateExamplePayload(
                        channelPatterns = channelPatterns,
                        key = subscribeKey,
                        topic = subscribeTopic,
                        payloadJson = subscribePayloadJson,
                        resolver = resolver,
                        operation = "subscribe"
                    )
                }

                // The example's own name wins; the file name without extension is the fallback.
                val nameOfTheExample = example.name ?: exampleFile.nameWithoutExtension

                return createScenario(example, nameOfTheExample)
            }
        }

        /**
         * A JSON string primitive is unwrapped: the element "abc" encodes to "\"abc\"", and
         * removing the quotes leaves abc. Escape sequences inside the string stay escaped.
         * Objects, arrays, numbers and the like are returned as their JSON text, e.g. {"a":1}.
         */
        private fun toRawJsonString(element: JsonElement): String {
            return if (element is JsonPrimitive && element.isString) {
                Json.encodeToString(element).removeSurrounding("\"")
            } else {
                Json.encodeToString(element)
            }
        }

        /**
         * Only the publish payload goes through toRawJsonString; reply payloads are always
         * JSON-encoded, so a string reply keeps its quotes.
         */
        private fun createScenario(
            example: RequestReplyExternalisedExample,
            name: String,
        ) = SendReceiveScenario(
            exampleName = name,
            sendMessage = GooglePubSubMessage(
                example.publish.topic,
                toRawJsonString(example.publish.payload),
                example.publish.headersAsJsonString(),
            ),
            receiveMessages = example.subscribe.map { pubSubMessage ->
                GooglePubSubMessage(
                    pubSubMessage.topic,
                    Json.encodeToString(pubSubMessage.payload),
                    pubSubMessage.headersAsJsonString()
                )
            },
        )

        /**
         * Walks topic, then operation, then messagePattern; if any link is missing, it throws "No
         * pattern found" rather than skipping validation.
         */
        private fun validateExamplePayload(
            channelPatterns: Map<String, ChannelPattern>,
            key: String,
            topic: String,
            payloadJson: String,
            resolver: Resolver,
            operation: String
        ) {
            // For key "k1" and topic "orders" this gives "example with name: k1 for topic:
            // orders"; with a blank key it gives "example for topic: orders".
            val exampleKey = StringBuilder()
                .append("example")
                .append(if (key.isNotBlank()) " with name: $key " else " ")
                .append("for topic: $topic")
                .toString()

            channelPatterns[topic]
                ?.operationPatterns
                ?.get(operation)
                ?.messagePattern
                ?.let {  messagePattern ->
                    val messageData = MessageData(payloadJson)
                    val message = try {
                        // Catching Throwable turns any parse problem, not only exceptions, into a
                        // ContractException that names the example.
                        messagePattern.parse(messageData, resolver)
                    } catch (e: Throwable) {
                        throw ContractException(
                            "Error while loading the $exampleKey:" + newLine + " Some error occurred while parsing the $exampleKey: ${e.message}"
                        )
                    }
                    // breadCrumb(topic) prefixes the failure report with the topic, so the thrown
                    // message points at the channel that failed.
                    messagePattern.matches(message, resolver).breadCrumb(topic).let {  result ->
                        if (result is Result.Failure)
                            throw ContractException(
                                "Error while loading the $exampleKey:" + newLine + " The $exampleKey is invalid: " + newLine + result.reportString() + newLine
                            )
                    }
                } ?: throw ContractException("No pattern found for $exampleKey")
        }

        /**
         * Checks the publish message as AsyncAction.RECEIVE and each subscribe message as
         * AsyncAction.SEND, passing the file name along for error reporting.
         */
        fun from(
            exampleFile: File,
            specificationName: String,
            asyncOperationPatterns: List<AsyncOperationPattern>,
            resolver: Resolver,
        ): AsyncScenario {
            val exampleText = exampleFile.readText()
            val unableToLoadRequestResponseFromExampleFile = "The external example ${exampleFile.name} is not in the correct format. Please see if there are any missing or incorrect keys."
            val failureScenario = FailureScenario(exampleFile.nameWithoutExtension)

            // Load expectation from the example file
            logger.log("Loading expectation from ${exampleFile.name}")

            // Like the first factory, this one logs the decoding error before returning the
            // FailureScenario.
            val externalExampleJson = try {
                Json.decodeFromString<RequestReplyExternalisedExample>(exampleText)
            } catch (e: Exception) {
                logger.log(unableToLoadRequestResponseFromExampleFile + newLine + e.message)
                return failureScenario
            }

            externalExampleJson.let { example ->
                val publishTopic = example.publish.topic
                val publishPayloadJson = example.publish.payload.let { Json.encodeToString(it) }
                val publishHeaders = example.publish.headersAsJsonString()
                asyncOperationPatterns.checkIfValidPayload(publishTopic, publishPayloadJson, publishHeaders, AsyncAction.RECEIVE, resolver, exampleFile.name)


                example.subscribe.forEach { pubSubMessage ->
                    val subscribeTopic = pubSubMessage.topic
                    val subscribePayloadJson = pubSubMessage.payload.let { Json.encodeToString(it) }
                    val subscribeHeaders = pubSubMessage.headersAsJsonString()
                    asyncOperationPatterns.checkIfValidPayload(subscribeTopic, subscribePayloadJson, subscribeHeaders, AsyncAction.SEND, resolver, exampleFile.name)
                }

                // `first` throws NoSuchElementException when no RECEIVE pattern exists for the
                // publish topic. Validation runs before this line, so payload errors are reported
                // first.
                val requestOperationPattern = asyncOperationPatterns.first { it.channel == publishTopic && it.action == AsyncAction.RECEIVE }
                val requestCorrelationId = correlationIdFrom(example.publish.headers, requestOperationPattern.correlationIdLocation)

                // Subscribe messages whose topic matches no pattern's replyChannel skip the
                // correlation check. A matched reply must yield the same id as the request, so a
                // request with "abc" and a reply with "abd" throw.
                example.subscribe.forEach { pubSubMessage ->
                    val replyOperationPattern = asyncOperationPatterns.firstOrNull { it.replyChannel == pubSubMessage.topic }
                    if (replyOperationPattern != null) {
                        val replyCorrelationId = correlationIdFrom(pubSubMessage.headers, replyOperationPattern.replyCorrelationIdLocation)
                        if (requestCorrelationId != replyCorrelationId) {
                            val errorMessage = "Correlation id mismatch between request and response in the example '${exampleFile.name}'. Request contains '$requestCorrelationId' whereas Response contains '$replyCorrelationId' as the correlation id."
                            logger.log("Error: $errorMessage")
                            throw ContractException(errorMessage)
                        }
                    }
                }

                // Uses the same naming fallback as the first factory: the example name, or else
                // the file name without extension.
                return createScenario(example, example.name ?: exampleFile.nameWithoutExtension)
            }
        }
    }

    /**
     * Lists the reply topics first and the send topic last, without removing duplicates, so a
     * reply on the send topic appears twice.
     */
    override fun topics(): List<String> {
        val receiveMessageTopics = receiveMessages.map { it.topic }
        return receiveMessageTopics + sendMessage.topic
    }

    /**
     * Excludes the send topic and contains only the topics of the expected replies.
     */
    override fun receiveTopicNames(): List<String> {
        return receiveMessages.map { it.topic }
    }
}
