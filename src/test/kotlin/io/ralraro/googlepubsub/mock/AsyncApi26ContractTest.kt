/*
 * Builds a mock from the AsyncAPI 3 orders spec and an OrderService that answers its orders, then
 * runs the orders-26.yaml contract tests against them. Setup order matters. EXAMPLES_DIR points at
 * the 3.0 examples only while the mock is built. It is then set back to "examples", which the
 * orders-26.yaml specs built later in this class read. The two own tests check channel parameters
 * and the failing test made from a malformed example file.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecification
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Runs the inline and example-file examples of orders-26.yaml, listed in ralraro.json, as contract
 * tests against a mock of the 3.0.0 spec of the same topics.
 */
class AsyncApi26ContractTest : RalraroGooglePubSubTestBase(listOf(mapOf("region" to "eu"))) {
    companion object {
        private lateinit var mock: GooglePubSubMockV3
        private lateinit var orderService: OrderService

        @BeforeAll
        @JvmStatic
        fun startMock() {
            // The mock reads its examples while it is built from the spec, so the directory must
            // be set before fromAsyncAPIFiles and not after.
            System.setProperty("EXAMPLES_DIR", "../asyncapi-3/examples")
            mock = GooglePubSubMockV3.fromAsyncAPIFiles(listOf("../asyncapi-3/orders.yaml"), "orders-26", 5000)
            // The mock starts first, with its topics, so that OrderService finds the topics it
            // subscribes to.
            mock.start(true)
            orderService = OrderService("orders-26")
            googlePubSubMock = mock
            // This is reset only after the mock exists, so every spec loaded later in this class
            // reads "examples".
            System.setProperty("EXAMPLES_DIR", "examples")
        }

        @AfterAll
        @JvmStatic
        fun stopMock() {
            // The service is closed first, which deletes its subscription, and then the mock is
            // stopped with a wait of 0 ms.
            orderService.close()
            mock.stop(0)
            System.clearProperty("EXAMPLES_DIR")
        }
    }

    @Test
    fun `channel parameters are filled in and checked against their schema`() {
        val feature = AsyncApiSpecification("orders-26.yaml").toAsyncFeature()

        // single() requires that the one parameter set {region: eu} gives exactly one
        // parameterized feature.
        val regional = feature.parameterizeChannelPatterns(listOf(mapOf("region" to "eu"))).single()

        assertThat(regional.findMessagePatternAndResolver("orders.eu", "subscribe")).isNotNull()
        assertThat(regional.findMessagePatternAndResolver("returns.eu", "subscribe")).isNotNull()
        assertThat(regional.findMessagePatternAndResolver("refunds.eu", "subscribe")).isNotNull()
        // "mars" is refused with a ContractException whose message names the parameter, as the
        // test name says, because the value is checked against the parameter's schema.
        assertThatThrownBy { feature.parameterizeChannelPatterns(listOf(mapOf("region" to "mars"))) }
            .isInstanceOf(ContractException::class.java).hasMessageContaining("region")
    }

    @Test
    fun `an example file in the wrong format becomes a failing test`() {
        // The finally block below restores the directory even when generating the tests throws, so
        // later tests never read bad-examples.
        System.setProperty("EXAMPLES_DIR", "bad-examples")
        val contractTest = try {
            AsyncApiSpecification("orders-26.yaml").toAsyncFeature().generateContractTests().single { it.testName == "format" }
        } finally {
            System.setProperty("EXAMPLES_DIR", "examples")
        }

        // The failing test reports failure without using the mock it is given.
        assertThat(contractTest.execute(mock).isSuccess()).isFalse()
    }
}
