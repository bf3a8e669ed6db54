/*
 * Checks how an AsyncAPI 3 spec becomes a feature. Example files with mismatched correlation ids
 * or a schema break are refused while the feature is built. A malformed example file becomes a
 * test that always fails. A file that is not a 3.0 spec is refused. An overlay, passed in or named
 * by OVERLAY_FILE, changes what a message must hold. Both system properties are cleared after
 * every test.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.pattern.ContractException
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import io.ralraro.googlepubsub.mock.spec.getOverlayContent
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File

class AsyncApiSpecificationV3Test {
    @AfterEach
    fun clearProperties() {
        // Clearing after each test keeps one test's example directory or overlay from reaching the
        // next.
        System.clearProperty("EXAMPLES_DIR")
        System.clearProperty("OVERLAY_FILE")
    }

    /**
     * The examples are read while the feature is built, so EXAMPLES_DIR has to be set before
     * from(...).toFeature(), and the refusals below are thrown from inside this call.
     */
    private fun featureWithExamples(dir: String): AsyncFeatureV3 {
        System.setProperty("EXAMPLES_DIR", dir)
        // The empty second argument means no overlay content, as acceptsOrderWithoutItem("")
        // shows.
        return AsyncApiSpecificationV3.from("orders.yaml", "").toFeature()
    }

    @Test
    fun `example files with a correlation id mismatch or a schema break are refused`() {
        // The two correlation ids, 'c3' and 'c4', both have to appear in the message, so a
        // maintainer can see which pair failed to match.
        assertThatThrownBy { featureWithExamples("bad-examples/mismatch") }
            .isInstanceOf(ContractException::class.java)
            .hasMessageContaining("Correlation id mismatch").hasMessageContaining("'c3'").hasMessageContaining("'c4'")
        assertThatThrownBy { featureWithExamples("bad-examples/schema") }
            .isInstanceOf(ContractException::class.java)
            .hasMessageContaining("is invalid").hasMessageContaining("status")
    }

    @Test
    fun `an example file in the wrong format becomes a failing test`() {
        // The format directory is expected to give exactly one test, the one made from the
        // unreadable file.
        val contractTest = featureWithExamples("bad-examples/format").generateContractTests().single()

        // The mock is never started, because this test's result does not depend on it.
        val result = contractTest.execute(GooglePubSubMockV3(emptyList(), "unused"))

        assertThat(result.isSuccess()).isFalse()
        // This matches the FailureScenario text "The external example $name is not in the correct
        // format" for a file named format.
        assertThat(result.message).contains("format is not in the correct format")
    }

    @Test
    fun `a file that is not an AsyncAPI 3 spec is refused`() {
        assertThatThrownBy { AsyncApiSpecificationV3.from("overlaid_overlay.yaml", "") }
            .isInstanceOf(ContractException::class.java)
    }

    @Test
    fun `an overlay beside the spec changes what is validated`() {
        // This parses {"id": 1}, an order with no item, under the given overlay and reports
        // whether the message pattern accepts it.
        fun acceptsOrderWithoutItem(overlay: String): Boolean {
            val (pattern, resolver) = AsyncApiSpecificationV3.from("overlaid.yaml", overlay).toFeature()
                .findMessagePatternAndResolver("place-order", "receive")!!
            return pattern.matches(pattern.parse(MessageData("""{"id": 1}"""), resolver), resolver).isSuccess()
        }

        assertThat(acceptsOrderWithoutItem("")).isTrue()
        // Without an overlay the order is accepted. With the overlay that getOverlayContent finds
        // for overlaid.yaml it is refused.
        assertThat(acceptsOrderWithoutItem(getOverlayContent(File("overlaid.yaml")))).isFalse()
    }

    @Test
    fun `an OVERLAY_FILE that does not exist is an error`() {
        // A missing file named by OVERLAY_FILE must fail with its name in the message, not fall
        // back to having no overlay.
        System.setProperty("OVERLAY_FILE", "missing.yaml")

        assertThatThrownBy { getOverlayContent(File("orders.yaml")) }
            .isInstanceOf(ContractException::class.java).hasMessageContaining("missing.yaml")
    }
}
