/*
 * Stand-in for the Google Pub/Sub emulator (not served by any registry): an in-memory gRPC server
 * on localhost with only the calls that GooglePubSubClient and the google-cloud-pubsub Publisher
 * and Subscriber make: topics, publish, pull subscriptions and streaming pull with acks.
 * Start it with main("localhost:8085") and point PUBSUB_EMULATOR_HOST at it.
 */
package io.ralraro.pubsub.emulator

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import com.google.pubsub.v1.AcknowledgeRequest
import com.google.pubsub.v1.DeleteSubscriptionRequest
import com.google.pubsub.v1.DeleteTopicRequest
import com.google.pubsub.v1.ListSubscriptionsRequest
import com.google.pubsub.v1.ListSubscriptionsResponse
import com.google.pubsub.v1.ModifyAckDeadlineRequest
import com.google.pubsub.v1.PublishRequest
import com.google.pubsub.v1.PublishResponse
import com.google.pubsub.v1.PublisherGrpc
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.ReceivedMessage
import com.google.pubsub.v1.StreamingPullRequest
import com.google.pubsub.v1.StreamingPullResponse
import com.google.pubsub.v1.SubscriberGrpc
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.Topic
import io.grpc.Server
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class PubSubEmulatorStandIn(private val hostPort: String) {
    private class SubscriptionState(val subscription: Subscription) {
        val pending = ArrayDeque<PubsubMessage>()
        val outstanding = mutableMapOf<String, PubsubMessage>()
        val streams = mutableListOf<StreamObserver<StreamingPullResponse>>()
    }

    private val topics = ConcurrentHashMap<String, Topic>()
    private val subscriptions = ConcurrentHashMap<String, SubscriptionState>()
    private val ids = AtomicLong()
    private var server: Server? = null

    fun start(): PubSubEmulatorStandIn {
        val host = hostPort.substringBeforeLast(":")
        val port = hostPort.substringAfterLast(":").toInt()
        server = NettyServerBuilder.forAddress(InetSocketAddress(host, port))
            .addService(PublisherService())
            .addService(SubscriberService())
            .build()
            .start()
        return this
    }

    fun stop() {
        server?.shutdownNow()?.awaitTermination()
    }

    /** Hands pending messages to the open streams of a subscription, each with a new ack id. */
    private fun deliver(state: SubscriptionState) = synchronized(state) {
        while (state.streams.isNotEmpty() && state.pending.isNotEmpty()) {
            val message = state.pending.removeFirst()
            val ackId = "ack-${ids.incrementAndGet()}"
            state.outstanding[ackId] = message
            val received = ReceivedMessage.newBuilder().setAckId(ackId).setMessage(message).build()
            state.streams.first().onNext(StreamingPullResponse.newBuilder().addReceivedMessages(received).build())
        }
    }

    private fun acknowledge(state: SubscriptionState, ackIds: List<String>) = synchronized(state) {
        ackIds.forEach { state.outstanding.remove(it) }
    }

    /** A deadline of 0 seconds is a nack: the message goes back to be delivered again. */
    private fun modifyAckDeadline(state: SubscriptionState, ackIds: List<String>, seconds: List<Int>) {
        synchronized(state) {
            // Only a deadline of 0 is acted on in this stub. Nonzero deadlines are ignored and an
            // unacked message is never delivered again on its own. Pub/Sub extends the deadline
            // for a nonzero value and redelivers any message not acknowledged before its ack
            // deadline passes.
            ackIds.zip(seconds).filter { it.second == 0 }.forEach { (ackId, _) ->
                state.outstanding.remove(ackId)?.let { state.pending.addLast(it) }
            }
        }
        deliver(state)
    }

    private fun subscriptionState(name: String): SubscriptionState =
        subscriptions[name] ?: throw Status.NOT_FOUND.withDescription("Subscription does not exist: $name").asRuntimeException()

    private fun <T> respond(observer: StreamObserver<T>, block: () -> T) {
        try {
            observer.onNext(block())
            observer.onCompleted()
        } catch (e: io.grpc.StatusRuntimeException) {
            observer.onError(e)
        }
    }

    private inner class PublisherService : PublisherGrpc.PublisherImplBase() {
        override fun createTopic(request: Topic, responseObserver: StreamObserver<Topic>) = respond(responseObserver) {
            if (topics.putIfAbsent(request.name, request) != null) {
                throw Status.ALREADY_EXISTS.withDescription("Topic already exists: ${request.name}").asRuntimeException()
            }
            request
        }

        override fun deleteTopic(request: DeleteTopicRequest, responseObserver: StreamObserver<Empty>) = respond(responseObserver) {
            topics.remove(request.topic) ?: throw Status.NOT_FOUND.withDescription("Topic does not exist: ${request.topic}").asRuntimeException()
            Empty.getDefaultInstance()
        }

        override fun publish(request: PublishRequest, responseObserver: StreamObserver<PublishResponse>) = respond(responseObserver) {
            if (!topics.containsKey(request.topic)) {
                throw Status.NOT_FOUND.withDescription("Topic does not exist: ${request.topic}").asRuntimeException()
            }
            val now = System.currentTimeMillis()
            val published = request.messagesList.map {
                it.toBuilder().setMessageId(ids.incrementAndGet().toString())
                    .setPublishTime(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((now % 1000).toInt() * 1_000_000))
                    .build()
            }
            subscriptions.values.filter { it.subscription.topic == request.topic }.forEach { state ->
                synchronized(state) { state.pending.addAll(published) }
                deliver(state)
            }
            PublishResponse.newBuilder().addAllMessageIds(published.map { it.messageId }).build()
        }
    }

    private inner class SubscriberService : SubscriberGrpc.SubscriberImplBase() {
        override fun createSubscription(request: Subscription, responseObserver: StreamObserver<Subscription>) = respond(responseObserver) {
            if (!topics.containsKey(request.topic)) {
                throw Status.NOT_FOUND.withDescription("Topic does not exist: ${request.topic}").asRuntimeException()
            }
            if (subscriptions.putIfAbsent(request.name, SubscriptionState(request)) != null) {
                throw Status.ALREADY_EXISTS.withDescription("Subscription already exists: ${request.name}").asRuntimeException()
            }
            request
        }

        /**
         * This stub returns every matching subscription in one response and ignores page size and
         * page token, while Pub/Sub pages the list.
         */
        override fun listSubscriptions(request: ListSubscriptionsRequest, responseObserver: StreamObserver<ListSubscriptionsResponse>) = respond(responseObserver) {
            ListSubscriptionsResponse.newBuilder()
                .addAllSubscriptions(subscriptions.values.map { it.subscription }.filter { it.name.startsWith("${request.project}/") })
                .build()
        }

        override fun deleteSubscription(request: DeleteSubscriptionRequest, responseObserver: StreamObserver<Empty>) = respond(responseObserver) {
            val state = subscriptions.remove(request.subscription)
                ?: throw Status.NOT_FOUND.withDescription("Subscription does not exist: ${request.subscription}").asRuntimeException()
            synchronized(state) {
                state.streams.forEach { runCatching { it.onError(Status.NOT_FOUND.withDescription("Subscription deleted").asRuntimeException()) } }
                state.streams.clear()
            }
            Empty.getDefaultInstance()
        }

        override fun acknowledge(request: AcknowledgeRequest, responseObserver: StreamObserver<Empty>) = respond(responseObserver) {
            acknowledge(subscriptionState(request.subscription), request.ackIdsList)
            Empty.getDefaultInstance()
        }

        override fun modifyAckDeadline(request: ModifyAckDeadlineRequest, responseObserver: StreamObserver<Empty>) = respond(responseObserver) {
            modifyAckDeadline(subscriptionState(request.subscription), request.ackIdsList, request.ackIdsList.map { request.ackDeadlineSeconds })
            Empty.getDefaultInstance()
        }

        override fun streamingPull(responseObserver: StreamObserver<StreamingPullResponse>): StreamObserver<StreamingPullRequest> =
            object : StreamObserver<StreamingPullRequest> {
                var state: SubscriptionState? = null

                override fun onNext(request: StreamingPullRequest) {
                    if (state == null) {
                        val opened = subscriptions[request.subscription]
                        if (opened == null) {
                            responseObserver.onError(Status.NOT_FOUND.withDescription("Subscription does not exist: ${request.subscription}").asRuntimeException())
                            return
                        }
                        synchronized(opened) { opened.streams.add(responseObserver) }
                        state = opened
                    }
                    val current = state!!
                    acknowledge(current, request.ackIdsList)
                    modifyAckDeadline(current, request.modifyDeadlineAckIdsList, request.modifyDeadlineSecondsList)
                    // Delivery here ignores the stream's flow-control limits and keeps sending
                    // while messages are pending, while Pub/Sub stops sending once the
                    // outstanding-message limits the client sets in the request are reached.
                    deliver(current)
                }

                override fun onError(t: Throwable) {
                    state?.let { synchronized(it) { it.streams.remove(responseObserver) } }
                }

                override fun onCompleted() {
                    onError(Throwable())
                    runCatching { responseObserver.onCompleted() }
                }
            }
    }
}

fun main(args: Array<String>) {
    val hostPort = args.firstOrNull() ?: "localhost:8085"
    PubSubEmulatorStandIn(hostPort).start()
    println("Pub/Sub emulator stand-in listening on $hostPort")
    Thread.currentThread().join()
}
