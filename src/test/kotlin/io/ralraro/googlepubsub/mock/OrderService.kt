/*
 * Acts as the service under test. It subscribes to place-order and, for each message, publishes an
 * accepted order with the same id to order-accepted. The message attributes are copied onto the
 * reply, so a correlation id sent with an order comes back with it. The constructor blocks until
 * the subscriber runs. close stops the subscriber and then deletes its subscription.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.cloud.pubsub.v1.Subscriber
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.ProjectTopicName

/** The system under test of the contract tests: answers each order on place-order with an accepted order on order-accepted. */
class OrderService(projectId: String) : AutoCloseable {
    private val client = GooglePubSubClient(projectId)
    private val subscriber: Subscriber

    init {
        // Creates place-order itself, because the pull subscription below needs the topic to
        // exist. An existing topic does not throw, as GooglePubSubClientTest checks.
        client.createTopic("place-order")
        val subscription = ProjectSubscriptionName.format(projectId, "order-service")
        client.createPullSubscription(ProjectTopicName.format(projectId, "place-order"), subscription)
        subscriber = client.subscriber(subscription) { message, consumer ->
            consumer.ack()
            // The id stays a JsonNode and is written back as JSON. For example {"id": 3} gives
            // {"id": 3, "status": "ACCEPTED"}, and a missing id gives "id": null.
            val id = ObjectMapper().readTree(message.data.toStringUtf8())["id"]
            client.publish("order-accepted", """{"id": $id, "status": "ACCEPTED"}""", message.attributesMap)
        }
        // awaitRunning blocks until the subscriber pulls, so no order published after construction
        // is missed.
        subscriber.startAsync().awaitRunning()
    }

    override fun close() {
        subscriber.stopAsync().awaitTerminated()
        // Deleting the subscription lets another OrderService in the same project create
        // order-service again.
        client.deleteSubscription("order-service")
    }
}
