/*
 * Drives GooglePubSubMockV3 against the shared server. Sends are checked against the schema and
 * side-effect checks. Messages that arrive are recorded as valid or invalid.
 * ENABLE_REPLY_FROM_MOCK makes the mock reply from its examples, and counts are checked against
 * expectations when it stops. Each test uses its own project id, so topics and subscriptions on
 * the server do not collide. EXAMPLES_DIR is switched only while a spec that needs other examples
 * is loaded, and is then set back to "examples".
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.model.Expectation
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.OperationType
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import io.ralraro.googlepubsub.mock.spec.RalraroSideEffect
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class GooglePubSubMockV3Test {
    companion object {
        @BeforeAll
        @JvmStatic
        fun setUp() {
            // These are set before any mock is built, because examples and the reply switch are
            // read when the spec is loaded.
            System.setProperty("EXAMPLES_DIR", "examples")
            System.setProperty("ENABLE_REPLY_FROM_MOCK", "true")
        }

        @AfterAll
        @JvmStatic
        fun tearDown() {
            System.clearProperty("EXAMPLES_DIR")
            System.clearProperty("ENABLE_REPLY_FROM_MOCK")
        }
    }

    private val accepted = GooglePubSubMessage("order-accepted", """{"id": 1, "status": "ACCEPTED"}""")

    /**
     * The mock creates its topics when it starts. 2000 is the value the shown calls pass to
     * fromAsyncAPIFiles.
     */
    private fun startedMock(projectId: String) =
        GooglePubSubMockV3.fromAsyncAPIFiles(listOf("orders.yaml"), projectId, 2000).apply { start(true) }

    @Test
    fun `sends schema-checked messages and awaits them on a topic`() {
        val mock = startedMock("send-test")

        // The status LOST breaks the schema, so the send is refused and the error names status.
        val invalid = mock.sendMessage("order-accepted", OperationType.SUBSCRIBE, accepted.copy(payload = """{"id": 1, "status": "LOST"}"""))
        val valid = mock.sendMessage("order-accepted", OperationType.SUBSCRIBE, accepted)
        // Only the valid send is awaited. The expectation of 1 below holds only if the refused
        // send is not counted on the topic.
        val received = mock.awaitMessageOnTopic("order-accepted", OperationType.PUBLISH, accepted)
        // A side-effect check with the command "false" is expected to make the send fail.
        val unmetSideEffect = mock.sendMessage(
            "place-order",
            OperationType.PUBLISH,
            GooglePubSubMessage("place-order", """{"id": 3}""", sideEffectCheck = RalraroSideEffect("false")),
        )
        mock.addExpectations(listOf(Expectation("order-accepted", 1)))
        // Stop waits up to 2000 ms, then verifies the expected count for order-accepted.
        val verification = mock.stop(2000)

        assertThat(invalid.isSuccess()).isFalse()
        assertThat(invalid.message).contains("status")
        assertThat(valid.isSuccess()).isTrue()
        assertThat(received.isSuccess()).isTrue()
        assertThat(unmetSideEffect.isSuccess()).isFalse()
        assertThat(verification.isSuccess()).withFailMessage(verification.errors.toString()).isTrue()
    }

    @Test
    fun `records received messages as valid or invalid and replies from the examples`() {
        val mock = startedMock("receive-test")
        val client = GooglePubSubClient("receive-test")

        // The message is published straight through the client, so it is the mock that receives
        // it. The c2 correlation id is what the reply on orderAudit must carry.
        client.publish("order-accepted", """{"id": 2, "status": "ACCEPTED"}""", mapOf("orderCorrelationId" to "c2"))
        client.publish("order-accepted", """{"id": 9, "status": "LOST"}""")
        // The mock's reply, built from the examples, is expected on orderAudit with the same
        // orderCorrelationId c2.
        val reply = mock.awaitMessageOnTopic("orderAudit", OperationType.SUBSCRIBE, GooglePubSubMessage("orderAudit", """{"id": 2}""", mapOf("orderCorrelationId" to "c2")))
        // Expected 1 on order-accepted equals the one valid message received. The LOST message
        // counts only as invalid, and orderAudit holds the reply.
        mock.addExpectations(listOf(Expectation("order-accepted", 1), Expectation("orderAudit", 1)))
        // An expectation on a topic the specs do not know is refused at once, naming the topic.
        assertThatThrownBy { mock.addExpectations(listOf(Expectation("unknown", 1))) }
            .isInstanceOf(ContractException::class.java).hasMessageContaining("unknown")
        val verification = mock.stop(3000)

        assertThat(reply.isSuccess()).isTrue()
        assertThat(mock.invalidMessages.single().message.payload).contains("LOST")
        assertThat(verification.isSuccess()).isFalse()
        // Both counts match, so the only error is the Verifier line for the invalid LOST message
        // on order-accepted, which names status.
        assertThat(verification.errors).singleElement().asString().contains("order-accepted", "status")
    }

    @Test
    fun `a nullable property stays nullable on every topic that uses its message`() {
        // payments.yaml needs its own examples, and the directory is restored right after the mock
        // is built.
        System.setProperty("EXAMPLES_DIR", "payment-examples")
        val mock = GooglePubSubMockV3.fromAsyncAPIFiles(listOf("payments.yaml"), "nullable-test", 2000).apply { start(true) }
        System.setProperty("EXAMPLES_DIR", "examples")
        fun result(reason: String) = GooglePubSubMessage("payment-results", """{"paymentId": "p7", "outcome": "DECLINED", "reason": $reason}""")

        // A null reason is accepted. The number 5 is refused by the schema below.
        val sentNull = mock.sendMessage("payment-results", OperationType.SUBSCRIBE, result("null"))
        val sentNumber = mock.sendMessage("payment-results", OperationType.SUBSCRIBE, result("5"))
        val client = GooglePubSubClient("nullable-test")
        client.publish("payment-results", result("null").payload)
        client.publish("payment-results", result("5").payload)
        // Three messages are expected: the accepted send plus the two client publishes. The
        // refused send with reason 5 adds none.
        mock.awaitMessages(3, 3000)
        mock.stop(0)

        assertThat(sentNull.isSuccess()).withFailMessage(sentNull.message).isTrue()
        assertThat(sentNumber.isSuccess()).isFalse()
        assertThat(mock.validMessages.map { it.payload }).contains(result("null").payload)
        // The null payload must appear only among valid messages, and the payload with 5 only
        // among invalid ones.
        assertThat(mock.invalidMessages.map { it.message.payload }).contains(result("5").payload).doesNotContain(result("null").payload)
    }

    @Test
    fun `awaits a message on a topic of any of its specs, headers included`() {
        System.setProperty("EXAMPLES_DIR", "payment-examples")
        // Each spec is loaded under the examples directory it needs, then both features go into
        // one mock.
        val payments = AsyncApiSpecificationV3.from("payments.yaml", "").toFeature()
        System.setProperty("EXAMPLES_DIR", "examples")
        val orders = AsyncApiSpecificationV3.from("orders.yaml", "").toFeature()
        val mock = GooglePubSubMockV3(listOf(payments, orders), "multi-spec-test", 1000).apply { start(true) }
        GooglePubSubClient("multi-spec-test").publish("order-accepted", accepted.payload, mapOf("orderCorrelationId" to "c9"))

        // The published message carries orderCorrelationId c9, so awaiting with c9 succeeds.
        // Awaiting with c1 fails, because headers are compared too.
        val sameHeaders = mock.awaitMessageOnTopic("order-accepted", OperationType.PUBLISH, accepted.copy(headers = mapOf("orderCorrelationId" to "c9")))
        val otherHeaders = mock.awaitMessageOnTopic("order-accepted", OperationType.PUBLISH, accepted.copy(headers = mapOf("orderCorrelationId" to "c1")))
        mock.stop(0)

        assertThat(sameHeaders.isSuccess()).isTrue()
        assertThat(otherHeaders.isSuccess()).isFalse()
    }

    @Test
    fun `printState lists the messages and clearState forgets them`() {
        val mock = startedMock("state-test")
        GooglePubSubClient("state-test").publish("order-accepted", """{"id": 9, "status": "LOST"}""")
        // Waits for the one LOST message, up to 3000 ms, before reading the state.
        mock.awaitMessages(1, 3000)

        val printed = printedBy { mock.printState() }
        mock.clearState()

        // LOST appears before the "Valid Messages" heading, that is, in the part of the output
        // printed ahead of the valid list.
        assertThat(printed.substringBefore("Valid Messages")).contains("LOST")
        assertThat(printedBy { mock.printState() }).doesNotContain("LOST")
        // After clearState the invalid message is forgotten, so stopping verifies with no error.
        assertThat(mock.stop(0).isSuccess()).isTrue()
    }

    @Test
    fun `connectWithBroker starts a mock of the stub contracts in ralraro json`() {
        // The mock is built from the stub contracts listed in ralraro.json. The call is expected
        // to return the mock already started, since nothing here starts it.
        val mock = GooglePubSubMockV3.connectWithBroker("broker-test", 2000)
        GooglePubSubClient("broker-test").publish("order-accepted", accepted.payload)
        mock.addExpectations(listOf(Expectation("order-accepted", 1)))

        // Stop waits up to 3000 ms for the expected single message.
        assertThat(mock.stop(3000).isSuccess()).isTrue()
    }

    @Test
    fun `a contract test fails with the reason when no reply arrives`() {
        // No OrderService runs here, so no accepted order answers the place-order message and the
        // reply await must fail.
        val mock = startedMock("no-reply-test")
        val contractTest = AsyncApiSpecificationV3.from("orders.yaml", "").toFeature()
            .generateContractTests().single { it.testName == "accept-order" }

        val result = contractTest.execute(mock)
        mock.stop(0)

        assertThat(result.isSuccess()).isFalse()
        assertThat(result.message).isEqualTo("Did not receive expected message on topic: order-accepted")
    }

    /**
     * System.out is restored in the finally block even if the block throws, and the buffer is read
     * only after that.
     */
    private fun printedBy(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer))
        try {
            block()
        } finally {
            System.setOut(out)
        }
        return buffer.toString()
    }
}
