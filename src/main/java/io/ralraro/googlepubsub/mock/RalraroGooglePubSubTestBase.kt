/*
 * Builds and runs JUnit dynamic contract tests for a Google Pub/Sub mock from the contract files
 * listed in the Ralraro config. Each file is parsed as an AsyncAPI specification and turned into
 * a feature, and each feature produces contract tests; files that fail to parse are skipped. Every
 * generated test runs against the single mock held in the companion object, so that mock must be
 * assigned before JUnit executes the tests.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.configFileName
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecification
import io.ralraro.googlepubsub.mock.spec.AsyncApiSpecificationV3
import io.ralraro.googlepubsub.mock.spec.getOverlayContent
import org.assertj.core.api.Assertions
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.io.File

/**
 * The parameter sets are used only on the non-3.0.0 path, where they expand channel patterns.
 */
open class RalraroGooglePubSubTestBase(private val parameterSets: List<Map<String, String>> = emptyList()) {
    companion object {
        /**
         * The mock is shared by every generated test; if it is unassigned when a test runs, Kotlin
         * throws an UninitializedPropertyAccessException.
         */
        lateinit var googlePubSubMock: GooglePubSubMock
    }

    @TestFactory
    fun googlePubSubContractTests(): Collection<DynamicTest> {
        // This is set before any contract file is read, so code that checks EXECUTION_MODE while
        // parsing or running sees TEST.
        System.setProperty("EXECUTION_MODE", "TEST")

        val contractFiles = contractFilePaths()

        // The AsyncAPI 3.0.0 flow is used only when every contract file mentions that version
        val contractTests = if (contractFiles.all { File(it).readText().contains("3.0.0") }) {
            contractTestsV3(contractFiles)
        } else {
            contractTests(parameterSets, contractFiles)
        }

        // Building the tests does not run them; each lambda runs only when JUnit executes that
        // dynamic test, and the result message becomes the failure text.
        return contractTests.map {
            DynamicTest.dynamicTest(it.testName) {
                val result = it.execute(googlePubSubMock)
                Assertions.assertThat(result.isSuccess()).withFailMessage(result.message).isTrue()
            }
        }
    }

    private fun contractTests(
        parameters: List<Map<String, String>>,
        contractFilePaths: List<String>
    ): List<AsyncContractTest> =
        parseSpecifications(contractFilePaths).map {
            it.toAsyncFeature()
        }.flatMap { asyncFeature ->
            asyncFeature.parameterizeChannelPatterns(parameters)
        }.flatMap {
            it.generateContractTests()
        }

    private fun contractTestsV3(contractFilePaths: List<String>): List<AsyncContractTest> =
        parseSpecificationsV3(contractFilePaths).map {
            it.toFeature()
        }.flatMap {
            it.generateContractTests()
        }

    /**
     * A file that throws ContractException is printed and dropped, so the test count shrinks
     * without failing; any other exception stops the factory.
     */
    private fun parseSpecifications(contractFilePaths: List<String>) =
        contractFilePaths.map { filePath ->
            try {
                AsyncApiSpecification(filePath)
            } catch (e: ContractException) {
                println(e.errorMessage)
                null
            }
        }.filterNotNull()

    private fun parseSpecificationsV3(contractFilePaths: List<String>) =
        contractFilePaths.map { filePath ->
            try {
                // The overlay content is looked up from the same contract file.
                AsyncApiSpecificationV3.from(filePath, getOverlayContent(File(filePath)))
            } catch (e: ContractException) {
                println(e.errorMessage)
                null
            }
        }.filterNotNull()

    private fun contractFilePaths(): List<String> =
        contractFilePathsFrom(configFileName, ".ralraro") { it.testContracts }.map { it.path }
}
