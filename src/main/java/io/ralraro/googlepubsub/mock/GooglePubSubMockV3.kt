/*
 * Acts as a Google Pub/Sub mock driven by AsyncAPI specifications: it creates topics and pull
 * subscriptions, validates each received message against the matching schema, and records valid
 * and invalid messages. Tests can also publish schema-checked messages and poll until a matching
 * valid message has arrived. start must run before messages can be received, because it creates
 * the subscriptions and the subscribers that feed onMessageReceived. Expected per-topic counts
 * from addExpectations are compared with the counts of valid messages when stop or
 * verifyExpectations runs. Message logs and counters are shared between the caller's thread and
 * subscriber callbacks.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.Subscriber
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.ProjectTopicName
import com.google.pubsub.v1.PubsubMessage
import io.ralraro.core.Result
import io.ralraro.core.configFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.ContractsSelectorPredicate
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessageError
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.model.OperationType
import io.ralraro.googlepubsub.mock.model.VerificationResult
import io.ralraro.googlepubsub.mock.spec.AsyncAction
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import io.ralraro.googlepubsub.mock.spec.RalraroSideEffect
import io.ralraro.googlepubsub.mock.spec.getOverlayContent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger

class GooglePubSubMockV3(
    private val asyncFeatures: List<AsyncFeatureV3>,
    private val projectId: String,
    private val messageWaitTimeoutInMilliseconds: Int = 10000,
) : GooglePubSubMock {
    /**
     * Holds every topic from every feature; it is used both to create topics and to reject
     * expectations for unknown topics.
     */
    private val topics: List<String> = asyncFeatures.flatMap { it.topics() }
    /**
     * Only these topics get a subscription and a subscriber, so only messages on them are
     * recorded.
     */
    private val receiveTopicNames: List<String> = asyncFeatures.flatMap { it.receiveTopicNames() }
    private val client = GooglePubSubClient(projectId)
    /**
     * Keyed by topic name, so stopSubscribers can report which topic a failing subscriber belonged
     * to.
     */
    private val subscribers = mutableMapOf<String, Subscriber>()
    /**
     * Delay between creating subscriptions and starting subscribers: 1000 ms when the emulator
     * variable is set, otherwise 5000 ms.
     */
    private val awaitDelay = if (usesEmulator()) 1000L else 5000L

    private val messageHistory = CopyOnWriteArrayList<GooglePubSubMessage>()
    private val invalidMessageLog = CopyOnWriteArrayList<GooglePubSubMessageError>()
    private val validMessageLog = CopyOnWriteArrayList<GooglePubSubMessage>()
    /**
     * These read-only views return the same list objects as the logs, so readers see later
     * appends.
     */
    val validMessages: List<GooglePubSubMessage> = validMessageLog
    val invalidMessages: List<GooglePubSubMessageError> = invalidMessageLog

    /**
     * Counts valid received messages per topic; Verifier compares it with expectedCounts.
     */
    private val publishCounts = mutableMapOf<String, Int>()
    /**
     * Summed per topic by addExpectations and emptied by clearState.
     */
    private var expectedCounts = mutableMapOf<String, Int>()
    private fun getLogPrefix(): String {
        // The prefix is chosen by the EXECUTION_MODE system property, and only the exact value
        // "TEST" selects the test prefix.
        return if (System.getProperty("EXECUTION_MODE") == "TEST") "[Ralraro::Test]" else "[Ralraro::Mock]"
    }

    override fun start(createTopics: Boolean) {
        logger.log("[Ralraro] Connecting to project: $projectId")
        if (createTopics) {
            logger.log("[Ralraro] Creating topics present in the specification...")
            this.createTopics()
        }
        setUpSubscriptions()
    }

    override fun stop(waitTimeoutInMilliseconds: Int): VerificationResult {
        // Verification runs first because it waits for messages, and the subscribers that deliver
        // them are stopped only afterwards.
        val result = verifyExpectations(waitTimeoutInMilliseconds)
        logger.log("Stopping Ralraro GooglePubSub Mock...")
        stopSubscribers()
        deleteSubscriptions()
        client.stopEmulatorChannel()
        return result
    }

    private fun hasMatchingValidMessage(topic: String, action: String, message: GooglePubSubMessage): Boolean {
        // The first feature with a schema for this topic and action is used; if no feature has
        // one, the call throws instead of returning false.
        val (messagePattern, resolver) = asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(topic, action) }.firstOrNull()
            ?: throw ContractException("Could not find topic $topic")

        val headers = ObjectMapper().writeValueAsString(message.headers)
        // The awaited message becomes a concrete value, and each earlier valid message on the
        // topic is parsed, with its own headers, as a type and matched against it.
        val messageValue = messagePattern.parse(MessageData(message.payload, headers), resolver)

        return validMessages.filter { it.topic == topic }.any { previousMessage ->
            val parsedPrevious = messagePattern.parseToType(MessageData(previousMessage.payload, previousMessage.headersAsJsonString()), resolver)
            parsedPrevious.matches(messageValue, resolver) is Result.Success
        }
    }

    override fun sendMessage(topic: String, operationType: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult {
        // A PUBLISH request is checked against the RECEIVE schema; any other operation type is
        // checked against the SEND schema.
        val (isValid, failureMessage) = matchMessageAgainstSchema(topic, if (operationType == OperationType.PUBLISH) OperationType.RECEIVE else OperationType.SEND, message)
        if (!isValid) return SendReceiveMessageResult(false, failureMessage)

        client.publish(topic, message.payload, message.headers)
        val sideEffectCheck = message.sideEffectCheck
        // The side effect check runs only after a successful publish and only when its command has
        // non-whitespace text.
        if (sideEffectCheck != null && sideEffectCheck.command.isNotBlank()) {
            return runSideEffectCheck(sideEffectCheck)
        }

        return SendReceiveMessageResult(true)
    }

    private fun runSideEffectCheck(sideEffect: RalraroSideEffect): SendReceiveMessageResult {
        consoleLog("${this.getLogPrefix()} Running the side effect check: ${sideEffect.command}")
        val maxTime = 5000
        var i=1
        // The deadline is checked only before each attempt, so an attempt started just before 5000
        // ms still runs to completion.
        val endTime = System.currentTimeMillis() + maxTime
        var isSuccess = false
        while (System.currentTimeMillis() < endTime) {
            // The command runs through bash -c. Stderr is merged into stdout, so reading one
            // stream drains all output before waitFor.
            val result = ProcessBuilder("bash", "-c", sideEffect.command)
                .redirectErrorStream(true)
                .start().let{
                    val output = it.inputStream.bufferedReader().readText()
                    val exitCode = it.waitFor()
                    Pair(exitCode, output)
                }

            consoleLog("${this.getLogPrefix()} Output from attempt #$i: 'exitCode: ${result.first}'; ${result.second}")
            if (result.first == 0) {
                isSuccess = true
                break
            }
            // Failed attempts are 500 ms apart, so a command that returns at once is tried about
            // ten times before the deadline.
            Thread.sleep(500)
            i++
        }
        if (!isSuccess) {
            consoleLog("${this.getLogPrefix()} The intended side effect was not met within the given timeout.")
            return SendReceiveMessageResult(false, "The intended side effect was not met within the given timeout.")
        }
        consoleLog("${this.getLogPrefix()} The intended side effect was met.")

        return SendReceiveMessageResult(true, "The intended side effect was met.")
    }

    override fun awaitMessageOnTopic(topic: String, operationType: OperationType, message: GooglePubSubMessage): SendReceiveMessageResult {
        val expectedOperation = if (operationType == OperationType.PUBLISH) OperationType.RECEIVE else OperationType.SEND
        val (validationPassed, validationError) = matchMessageAgainstSchema(topic, expectedOperation, message)
        // A message that fails schema validation returns at once, without waiting.
        if (!validationPassed) return SendReceiveMessageResult(false, validationError)

        var waited = 0
        val prettyPrintedMessage = client.prettyPrintedMessage(message.payload, message.headers)
        logger.log("${this.getLogPrefix()} Awaiting message on topic: $topic: $prettyPrintedMessage")
        // Polls every 100 ms. With the default 10000 ms timeout that means at most 100 sleeps, and
        // only sleep time is counted, not matching time.
        while (!hasMatchingValidMessage(topic, expectedOperation.toString(), message) && waited < messageWaitTimeoutInMilliseconds) {
            Thread.sleep(100)
            waited += 100
        }

        // A final check after the loop decides the result, so a message that arrives during the
        // last sleep still counts.
        val matched = hasMatchingValidMessage(topic, expectedOperation.toString(), message)
        return SendReceiveMessageResult(matched, if (matched) "" else "Did not receive expected message on topic: $topic")
    }

    override fun addExpectations(expectations: List<Expectation>) {
        // All topics are validated before any count is added, so a list with one unknown topic
        // changes nothing.
        validateExpectations(expectations)

        expectations.forEach {
            // Counts for the same topic add up; for example, expectations of 2 and 3 on topic A
            // give 5.
            expectedCounts[it.topic] = expectedCounts[it.topic]?.plus(it.count) ?: it.count
        }
    }

    private fun matchMessageAgainstSchema(topic: String, operation: OperationType, message: GooglePubSubMessage): Pair<Boolean, String> {
        // The first feature that has a schema for this topic and operation wins; the others are
        // not consulted.
        val schema = asyncFeatures.mapNotNull {
            it.findMessagePatternAndResolver(topic, operation.toString())
        }.firstOrNull()
            ?: return Pair(false, "Could not find a $operation message schema for topic $topic")

        val (messagePattern, resolver) = schema
        val headers = ObjectMapper().writeValueAsString(message.headers)
        val messageData = MessageData(message.payload, headers)
        val prettyPrintedMessage = client.prettyPrintedMessage(message.payload, message.headers)
        val messageValue = try {
            messagePattern.parse(messageData, resolver)
        } catch (e: Throwable) {
            // Parse exceptions become a failure result instead of propagating to the caller.
            return Pair(false, "Error parsing message: $prettyPrintedMessage" + exceptionCauseMessage(e))
        }
        // The breadcrumb is the payload, so failure reports are labelled with the message content.
        messagePattern.matches(messageValue, resolver).breadCrumb(message.payload).let {
            if (it is Result.Failure) {
                return Pair(false, "Error validating message: $prettyPrintedMessage" + it.reportString())
            }
        }
        return Pair(true, "")
    }

    private fun setUpSubscriptions() {
        // Subscriptions must exist before subscribers start pulling from them, and the delay
        // separates the two steps.
        createSubscriptions()
        Thread.sleep(this.awaitDelay)
        startSubscribers()
    }

    private fun startSubscribers() {
        receiveTopicNames.forEach { topic ->
            val subscriptionId = "ralraro-subscription-$topic"
            val subscriptionName = ProjectSubscriptionName.format(projectId, subscriptionId)
            startSubscriber(topic, subscriptionName)
        }
    }

    private fun createSubscriptions() {
        receiveTopicNames.forEach { topic ->
            val subscriptionId = "ralraro-subscription-$topic"
            val subscriptionName = ProjectSubscriptionName.format(projectId, subscriptionId)
            val topicName = ProjectTopicName.format(projectId, topic)
            logger.log("${this.getLogPrefix()} Creating subscription $subscriptionName for topic $topicName")
            client.createPullSubscription(topicName, subscriptionName)
        }
    }

    private fun startSubscriber(topic: String, subscription: String) {
        // Each message is acked before it is validated, so Pub/Sub does not redeliver it even when
        // validation fails or throws.
        val messageReceiver: (PubsubMessage, AckReplyConsumer) -> Unit = { pubsubMessage, consumer ->
            consumer.ack()
            val messageBody = pubsubMessage.data.toStringUtf8()
            val attributes = pubsubMessage.attributesMap
            onMessageReceived(topic, messageBody, attributes)
        }

        val subscriber = client.subscriber(subscription, messageReceiver)
        // The subscriber is stored before it starts, so one that fails to start is still stopped
        // again by stopSubscribers.
        subscribers[topic] = subscriber

        try {
            subscriber.startAsync().awaitRunning()
            System.out.printf("${this.getLogPrefix()} Listening for messages on subscription: %s:\n", subscription)
        } catch (ex: Throwable) {
            println("Exception for $subscription: ${ex.message}")
            // A start failure is only printed, so start() continues with the remaining topics.
            subscriber.stopAsync()
        }
    }

    private fun deleteSubscriptions() {
        logger.log("Deleting subscriptions...")
        // This local shadows the Ralraro logger for the rest of the method and silences the
        // Pub/Sub library's java.util.logging output during deletion.
        val logger = Logger.getLogger("com.google.cloud.pubsub.v1")
        logger.level = Level.OFF
        receiveTopicNames.forEach { topic ->
            client.deleteSubscription("ralraro-subscription-$topic")
        }
    }

    private fun stopSubscribers() {
        // Each subscriber is stopped and awaited separately, so one failure is logged and the rest
        // are still stopped.
        subscribers.forEach { (topic, subscriber) ->
            try {
                logger.log("Stopping subscriber for topic: $topic...")
                subscriber.stopAsync()
                subscriber.awaitTerminated()
                logger.log("Subscriber stopped for topic: $topic...")
            } catch (e: Throwable) {
                logger.log("Error stopping subscriber for topic: $topic: ${e.message}")
            }
        }
    }

    private fun onMessageReceived(topic: String, payload: String, attributes: Map<String, String>) {
        val message = GooglePubSubMessage(topic, payload, attributes)
        val prettyPrintedMessage = client.prettyPrintedMessage(payload, attributes)
        logger.log("${this.getLogPrefix()} Ralraro received a message on topic: $topic: $prettyPrintedMessage")
        val validationSuccess = matchAndRecordMessage(message)
        messageHistory.add(message)
        // A reply is published only for a valid message when this variable or property is exactly
        // "true".
        val isReplyEnabled = readEnvVarOrProperty("ENABLE_REPLY_FROM_MOCK", "ENABLE_REPLY_FROM_MOCK")

        if (validationSuccess && isReplyEnabled == "true") {
            publishReply(message)
        }
    }

    private fun publishReply(message: GooglePubSubMessage) {
        var replyMessage: GooglePubSubMessage? = null

        // The reply comes from the first feature that returns a non-null reply.
        for (asyncFeature in asyncFeatures) {
            val reply = asyncFeature.replyMessageFor(message)

            if (reply != null) {
                replyMessage = reply
                break
            }
        }

        replyMessage?.let { reply ->
            if (message.topic != reply.topic) {
                println("${newLine}Publishing the following reply message on the reply topic '${reply.topic}'")
                client.publish(reply.topic, reply.payload, reply.headers)
            }
        }
    }

    private fun matchAndRecordMessage(message: GooglePubSubMessage): Boolean {
        // The RECEIVE schema is preferred, and the SEND schema is tried only when no feature has a
        // RECEIVE schema for the topic.
        val schema = asyncFeatures.mapNotNull {
            it.findMessagePatternAndResolver(
                message.topic,
                AsyncAction.RECEIVE.toString()
            )
        }.firstOrNull()
            ?: asyncFeatures.mapNotNull {
                it.findMessagePatternAndResolver(
                    message.topic,
                    AsyncAction.SEND.toString()
                )
            }.firstOrNull()

        if (schema == null)  {
            // A message on a topic without a schema is neither logged as valid or invalid nor
            // counted.
            println("Could not find a message schema for topic ${message.topic}")
            return false
        }

        val (messagePattern, resolver) = schema
        val messageData = MessageData(message.payload, message.headersAsJsonString())

        val messageValue = try {
            messagePattern.parse(messageData, resolver)
        } catch (e: Throwable) {
            println("Error parsing message: $message")
            println(exceptionCauseMessage(e))
            // Parse failures and schema mismatches both go into the invalid log, which Verifier
            // receives.
            invalidMessageLog.add(
                GooglePubSubMessageError(
                    message,
                    exceptionCauseMessage(e),
                )
            )
            return false
        }
        // Here the breadcrumb is the topic name, unlike the payload breadcrumb in
        // matchMessageAgainstSchema.
        messagePattern.matches(messageValue, resolver).breadCrumb(message.topic).let {
            if (it is Result.Failure) {
                invalidMessageLog.add(GooglePubSubMessageError(message, it.reportString()))
                return false
            }
        }

        // Only valid messages reach the valid log and the per-topic count.
        validMessageLog.add(message)
        incrementPublishCount(message.topic)
        return true
    }

    /**
     * Synchronized on the mock instance because subscriber callbacks for different topics can call
     * this at the same time.
     */
    @Synchronized
    private fun incrementPublishCount(topic: String) {
        // A topic's first message takes the count from the implicit 0 to 1.
        publishCounts[topic] = (publishCounts[topic] ?: 0) + 1
    }

    private fun createTopics() {
        topics.forEach { topic ->
            client.createTopic(topic)
        }
    }

    fun printState() {
        println("Message History")
        messageHistory.forEach { println(it) }
        println()
        println("Valid Messages")
        validMessages.forEach { println(it) }
        println()
        println("Invalid Messages")
        invalidMessages.forEach { println(it) }
    }

    /**
     * Expected counts are also cleared, so expectations must be added again before the next
     * verification. Synchronized with incrementPublishCount, which writes the counts.
     */
    @Synchronized
    fun clearState() {
        messageHistory.clear()
        validMessageLog.clear()
        invalidMessageLog.clear()
        publishCounts.clear()
        expectedCounts.clear()
    }

    fun awaitMessages(count: Int = 1, timeout: Int = 10000) {
        var waited = 0
        logger.log("${this.getLogPrefix()} Awaiting messages...")
        // Polls every 100 ms until the history holds count entries or the elapsed sleep time
        // reaches timeout; it returns either way and throws nothing.
        while (messageHistory.size < count && waited < timeout) {
            Thread.sleep(100)
            waited += 100
        }
    }

    private fun validateExpectations(expectations: List<Expectation>) {
        val expectedTopics = expectations.map { it.topic }
        val invalidTopics = expectedTopics.filter { it !in topics }

        // Every unknown topic is listed in one exception rather than failing on the first.
        if (invalidTopics.isNotEmpty()) throw ContractException("The following topics: (${invalidTopics.joinToString { it }}) were not found in any specification")
    }

    fun verifyExpectations(timeout: Int = 10000): VerificationResult {
        // Waits for the total of all expected counts; for example, A:2 and B:3 means waiting for 5
        // messages.
        awaitMessages(expectedCounts.values.sum(), timeout)
        return synchronized(this) { Verifier(expectedCounts, publishCounts, invalidMessages).result() }
    }

    private fun usesEmulator(): Boolean {
        // PUBSUB_EMULATOR_HOST is the environment variable that Google client libraries read to
        // route Pub/Sub calls to the local emulator.
        return System.getenv("PUBSUB_EMULATOR_HOST") != null
    }

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            filePaths: List<String>,
            projectId: String,
            messageWaitTimeoutInMilliseconds: Int = 10000,
            parameters: List<Map<String, String>> = emptyList(),
        ): GooglePubSubMockV3 {
            // A spec that throws ContractException is printed and skipped, so the mock is built
            // from the remaining files, possibly none.
            val asyncAPISpecs: List<AsyncApiSpecificationV3> = filePaths.mapNotNull {
                try {
                    // Each spec is loaded together with the overlay content found for its file.
                    AsyncApiSpecificationV3.from(
                        it,
                        getOverlayContent(File(it))
                    )
                } catch (e: ContractException) {
                    println(e.errorMessage)
                    null
                }
            }
            val asyncFeatures = asyncAPISpecs.map { it.toFeature() }
            return GooglePubSubMockV3(asyncFeatures, projectId, messageWaitTimeoutInMilliseconds)
        }

        @JvmStatic
        fun connectWithBroker(projectId: String, messageWaitTimeoutInMilliseconds: Int = 10000, parameters: List<Map<String, String>> = emptyList()) : GooglePubSubMockV3 {
            // Selects stub contracts from the configuration and starts at once with topic creation
            // enabled.
            val googlePubSubMock = create(projectId, messageWaitTimeoutInMilliseconds, parameters) { it.stubContracts }
            googlePubSubMock.start(true)
            return googlePubSubMock
        }

        @JvmStatic
        fun create(
            projectId: String,
            messageWaitTimeoutInMilliseconds: Int = 10000,
            parameters: List<Map<String, String>> = emptyList(),
            selector: (ContractSource) -> List<ContractSourceEntry>,
        ): GooglePubSubMockV3 {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")
            // Contract paths come from the Ralraro configuration, filtered by the caller's
            // selector, and only their paths are passed on.
            val asyncContracts = contractFilePathsFrom(
                configFileName,
                ".ralraro",
                true,
                ContractsSelectorPredicate(selector)
            ).map { it.path }

            return fromAsyncAPIFiles(asyncContracts, projectId, messageWaitTimeoutInMilliseconds, parameters)
        }
    }
}
