/*
 * Wraps the Google Cloud Pub/Sub Java client to create and delete topics and subscriptions,
 * publish messages and build subscribers within one project. When PUBSUB_EMULATOR_HOST is set, one
 * plaintext gRPC channel is built when the object is constructed, and every admin client,
 * publisher and subscriber is pointed at it with no credentials. Otherwise the library's default
 * endpoint and credentials are used. Admin clients and publishers are created per call and closed
 * or shut down before that call returns. The shared channel stays open until stopEmulatorChannel
 * is called.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.MessageReceiver
import com.google.cloud.pubsub.v1.Publisher
import com.google.cloud.pubsub.v1.Subscriber
import com.google.cloud.pubsub.v1.SubscriptionAdminClient
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings
import com.google.cloud.pubsub.v1.TopicAdminClient
import com.google.cloud.pubsub.v1.TopicAdminSettings
import com.google.protobuf.ByteString
import com.google.pubsub.v1.ProjectName
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.parsedJSON
import java.util.concurrent.TimeUnit

class GooglePubSubClient(private val projectId: String) {
    /**
     * Read once per instance, so changing the variable later has no effect. A null value sends
     * every factory below down its default branch.
     */
    private val emulatorHost: String? = System.getenv("PUBSUB_EMULATOR_HOST")

    private val emulatorChannel: ManagedChannel? =
        emulatorHost?.let {
            // Plaintext means no TLS on this channel. The one channel is reused by all clients
            // this object creates.
            ManagedChannelBuilder.forTarget(it).usePlaintext().build()
        }
    /**
     * INDENT_OUTPUT makes the attributes map log as indented multi-line JSON instead of a single
     * line.
     */
    private val objectMapper: ObjectMapper = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)

    fun createTopic(topicId: String) {
        // Every failure, including a topic that already exists, is printed and swallowed, so the
        // caller never sees an exception.
        try {
            createTopicAdminClient().use { topicAdminClient ->
                val topicName = TopicName.of(projectId, topicId)
                topicAdminClient.createTopic(topicName)
            }
        } catch (e: Throwable) {
            println("Error creating topic: ${e.message}")
        }
    }

    fun deleteTopic(topicId: String) {
        try {
            // Produces the full resource path, e.g. projectId "p" and topicId "t" give
            // "projects/p/topics/t".
            val topicName = TopicName.format(projectId, topicId)
            createTopicAdminClient().use { topicAdminClient ->
                println("Deleting topic: $topicName")
                topicAdminClient.deleteTopic(topicName)
            }
        } catch (e: Throwable) {
            println("Error deleting topic: ${e.message}")
        }
    }

    fun createPullSubscription(
        topicName: String,
        subscriptionName: String,
    ) {
        // Unlike the topic methods, errors here propagate to the caller.
        createSubscriptionAdminClient().use { subscriptionAdminClient ->
            val subscriptionExists =
                subscriptionAdminClient
                    .listSubscriptions(ProjectName.format(projectId))
                    .iterateAll()
                    .any { it.name == subscriptionName }

            if (!subscriptionExists) {
                val subscription =
                    subscriptionAdminClient.createSubscription(
                        Subscription
                            .newBuilder()
                            .setName(subscriptionName)
                            .setTopic(topicName)
                            .build(),
                    )
                logger.log("[Ralraro::Test] Subscription created: ${subscription.name}")
            } else {
                logger.log("[Ralraro::Test] Subscription already exists")
            }
        }
    }

    fun deleteSubscription(
        subscriptionId: String,
        disableLog: Boolean = false,
    ) {
        // The outer runCatching swallows anything thrown, including a failure to create the admin
        // client. The inner try only covers the delete itself.
        runCatching {
            val subscriptionFullName = ProjectSubscriptionName.format(projectId, subscriptionId)
            createSubscriptionAdminClient().use { subscriptionAdminClient ->
                try {
                    subscriptionAdminClient.deleteSubscription(subscriptionFullName)
                    // Returning from runCatching skips the message, but the inline use block still
                    // closes the admin client.
                    if (disableLog) return@runCatching
                    println("Subscription $subscriptionId deleted.")
                } catch (e: Exception) {
                    if (disableLog) return@runCatching
                    println("Error deleting subscription: ${e.message}")
                }
            }
        }
    }

    fun publish(
        topicId: String,
        message: String,
        attributes: Map<String, String> = emptyMap(),
    ) {
        val topicName = TopicName.of(projectId, topicId)

        // Declared outside try so that finally can shut down a publisher that was created even
        // when publishing fails. It stays null if createPublisher throws.
        var publisher: Publisher? = null
        try {
            publisher = createPublisher(topicName)
            val data = ByteString.copyFromUtf8(message)
            val pubsubMessage =
                PubsubMessage
                    .newBuilder()
                    .setData(data)
                    .putAllAttributes(attributes)
                    .build()

            val future = publisher.publish(pubsubMessage)
            // Blocks until the server assigns an ID. A publish failure surfaces here as an
            // exception, which propagates after finally runs.
            val messageId = future.get()
            val prettyPrintedMessage = prettyPrintedMessage(message, attributes)
            logger.log("[Ralraro::Test] Ralraro has published a message with ID: $messageId on topic: $topicId: $prettyPrintedMessage")
        } finally {
            publisher?.apply {
                shutdown()
                // Waits up to one minute for the publisher to finish shutting down before
                // returning.
                awaitTermination(1, TimeUnit.MINUTES)
            }
        }
    }

    /**
     * The result starts and ends with a line separator, so it sits as its own block after the log
     * prefix: a Data line, then an Attributes line.
     */
    fun prettyPrintedMessage(
        payload: String,
        attributes: Map<String, String>,
    ): String =
        buildString {
            append(System.lineSeparator())
            // The payload is rendered through parsedJSON and toStringLiteral rather than printed
            // as the raw string.
            append("Data: ${parsedJSON(payload).toStringLiteral()}")
            append(System.lineSeparator())
            append("Attributes: ${objectMapper.writeValueAsString(attributes)}")
            append(System.lineSeparator())
        }

    private fun createTopicAdminClient(): TopicAdminClient {
        // The emulator branch wraps the shared channel in a fixed provider and uses
        // NoCredentialsProvider, so no Google credentials are looked up.
        return if (emulatorChannel != null) {
            val topicAdminSettings =
                TopicAdminSettings
                    .newBuilder()
                    .setTransportChannelProvider(
                        FixedTransportChannelProvider.create(GrpcTransportChannel.create(emulatorChannel)),
                    ).setCredentialsProvider(NoCredentialsProvider.create())
                    .build()
            TopicAdminClient.create(topicAdminSettings)
        } else {
            TopicAdminClient.create()
        }
    }

    private fun createSubscriptionAdminClient(): SubscriptionAdminClient {
        // Same pattern as createTopicAdminClient: the shared emulator channel with no credentials,
        // or the default settings.
        return if (emulatorChannel != null) {
            val subscriptionAdminSettings =
                SubscriptionAdminSettings
                    .newBuilder()
                    .setTransportChannelProvider(
                        FixedTransportChannelProvider.create(GrpcTransportChannel.create(emulatorChannel)),
                    ).setCredentialsProvider(NoCredentialsProvider.create())
                    .build()
            SubscriptionAdminClient.create(subscriptionAdminSettings)
        } else {
            SubscriptionAdminClient.create()
        }
    }

    /**
     * Publisher takes its channel through setChannelProvider rather than
     * setTransportChannelProvider, but the emulator wiring is the same.
     */
    private fun createPublisher(topicName: TopicName): Publisher =
        if (emulatorChannel != null) {
            Publisher
                .newBuilder(topicName)
                .setChannelProvider(
                    FixedTransportChannelProvider.create(GrpcTransportChannel.create(emulatorChannel)),
                ).setCredentialsProvider(NoCredentialsProvider.create())
                .build()
        } else {
            Publisher.newBuilder(topicName).build()
        }

    /**
     * The Subscriber is returned unstarted, so the caller must start and later stop it. The
     * supplied function must ack or nack each message through the AckReplyConsumer.
     */
    fun subscriber(
        subscriptionName: String,
        messageReceiver: (PubsubMessage, AckReplyConsumer) -> Unit,
    ): Subscriber =
        if (emulatorChannel !=
            null
        ) {
            Subscriber
                .newBuilder(
                    subscriptionName,
                    MessageReceiver { message, consumer -> messageReceiver(message, consumer) },
                ).setChannelProvider(
                    FixedTransportChannelProvider.create(GrpcTransportChannel.create(emulatorChannel)),
                ).setCredentialsProvider(
                    NoCredentialsProvider.create(),
                ).build()
        } else {
            Subscriber
                .newBuilder(
                    subscriptionName,
                    MessageReceiver { message, consumer -> messageReceiver(message, consumer) },
                ).build()
        }

    /**
     * Shuts down without waiting for termination, and does nothing when no emulator host was set.
     * Clients still using the shared channel fail after this call.
     */
    fun stopEmulatorChannel() {
        emulatorChannel?.shutdown()
    }
}
