/*
 * Runs GooglePubSubClient against the Pub/Sub server that the test run uses. It publishes two
 * messages with attributes and receives both, acked, through a pull subscription. Creating the
 * same topic twice must not throw. Subscribing to a topic that was never created fails with
 * NOT_FOUND.
 */
package io.ralraro.googlepubsub.mock

import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.ProjectTopicName
import com.google.pubsub.v1.PubsubMessage
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class GooglePubSubClientTest {
    /**
     * Topics and subscriptions live on the shared server under project client-test for the whole
     * run, not per test instance.
     */
    private val client = GooglePubSubClient("client-test")

    @Test
    fun `publishes to a topic and receives through a pull subscription`() {
        client.createTopic("orders")
        val subscription = ProjectSubscriptionName.format("client-test", "orders-sub")
        // The subscription is made before publishing, because a message published before a
        // subscription exists is not delivered to that subscription.
        client.createPullSubscription(ProjectTopicName.format("client-test", "orders"), subscription)
        val received = CopyOnWriteArrayList<PubsubMessage>()
        val subscriber = client.subscriber(subscription) { message, consumer ->
            consumer.ack()
            received.add(message)
        }
        subscriber.startAsync().awaitRunning()

        client.publish("orders", """{"id": 1}""", mapOf("kind" to "new"))
        client.publish("orders", """{"id": 2}""", mapOf("kind" to "old"))
        // Polls up to 50 times, 100 ms apart, so it waits at most about 5 s for both messages
        // before stopping.
        repeat(50) { if (received.size < 2) Thread.sleep(100) }
        subscriber.stopAsync().awaitTerminated()
        // Deleting the subscription lets a later run in the same session create orders-sub again.
        client.deleteSubscription("orders-sub")

        assertThat(received.map { it.data.toStringUtf8() to it.attributesMap["kind"] })
            .containsExactlyInAnyOrder("""{"id": 1}""" to "new", """{"id": 2}""" to "old")
    }

    @Test
    fun `an existing topic is swallowed and a subscription to a missing topic throws`() {
        client.createTopic("twice")
        // The second call meets an existing topic and has to return quietly.
        client.createTopic("twice")

        assertThatThrownBy {
            // The topic "missing" is never created, so the server's NOT_FOUND reaches the caller.
            client.createPullSubscription(ProjectTopicName.format("client-test", "missing"), ProjectSubscriptionName.format("client-test", "none"))
        }.hasMessageContaining("NOT_FOUND")
    }
}
