/*
 * Builds a mock from orders.yaml with example replies on, and an OrderService that answers orders.
 * The started mock is assigned to googlePubSubMock, which the base class runs the contract tests
 * against. The mock starts before the service so the service finds its topics. At the end the
 * service is closed first, then the mock is stopped and the properties are cleared.
 */
package io.ralraro.googlepubsub.mock

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** Runs the examples of orders.yaml, listed in ralraro.json, as contract tests against the mock. */
class OrdersContractTest : RalraroGooglePubSubTestBase() {
    companion object {
        private lateinit var mock: GooglePubSubMockV3
        private lateinit var orderService: OrderService

        @BeforeAll
        @JvmStatic
        fun startMock() {
            // Both properties must be set before the mock is built, since the examples and the
            // reply switch are read from the spec then.
            System.setProperty("EXAMPLES_DIR", "examples")
            System.setProperty("ENABLE_REPLY_FROM_MOCK", "true")
            mock = GooglePubSubMockV3.fromAsyncAPIFiles(listOf("orders.yaml"), "orders-contract", 5000)
            mock.start(true)
            orderService = OrderService("orders-contract")
            googlePubSubMock = mock
        }

        @AfterAll
        @JvmStatic
        fun stopMock() {
            // Closing the service first deletes its subscription before the mock goes away.
            orderService.close()
            mock.stop(0)
            System.clearProperty("EXAMPLES_DIR")
            System.clearProperty("ENABLE_REPLY_FROM_MOCK")
        }
    }
}
