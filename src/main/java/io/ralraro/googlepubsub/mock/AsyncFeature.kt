/*
 * Holds a feature built from a spec file: channel patterns keyed by channel name, scenarios, and
 * extra named patterns for resolution. Channel names with "{name}" placeholders are expanded once
 * per parameter map, with each value checked against the channel's parameter patterns, then
 * normalized by stripping leftover placeholders and dots, giving one copied feature per map. Topic
 * lookups return a channel or message pattern paired with a resolver built from newPatterns.
 * Contract tests come from the scenarios, and examples are read from a sibling "<spec name>_tests"
 * directory and grouped by channel.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.getLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.googlepubsub.mock.patterns.ChannelPattern
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import java.io.File

data class AsyncFeature(
    internal val asyncApiFilePath: String,
    internal val channelPatterns: Map<String, ChannelPattern>,
    internal val scenarios: List<AsyncScenario>,
    internal val newPatterns: Map<String, Pattern> = emptyMap()
) {
    private val objectMapper = ObjectMapper()

    fun parameterizeChannelPatterns(parameters: List<Map<String,String>>): List<AsyncFeature> {
        // Normalize the key names for the channels
        val normalizedChannelPatterns = channelPatterns.map { (key, value) -> Pair(normalizeChannelName(key), value) }.toMap()

        // If no parameters are provided, return the original pattern with normalized keys
        if (parameters.isEmpty()) {
            // The copy keeps scenarios and newPatterns and changes only the channel keys.
            return listOf(copy(channelPatterns = normalizedChannelPatterns))
        }

        // Parameterize the channels based on provided parameters
        val parameterizedChannels: List<Map<String, ChannelPattern>> = parameters.map { parameterization ->
            channelPatterns.map { (key, value) ->
                val parameterizedChannelName = parameterization.entries.fold(key) { resolvedChannelName, (parameterName, parameterValue) ->
                    substituteParameter(parameterValue, resolvedChannelName, parameterName, value)
                }
                // Example: key "orders.{region}.created" with {region: "eu"} becomes
                // "orders.eu.created", and with region "" it becomes "orders..created", which
                // normalizes to "orders.created".
                Pair(normalizeChannelName(parameterizedChannelName), value)
            }.toMap()
        }

        // Yields one feature per parameter map, in input order; if two keys normalize to the same
        // name, toMap keeps the last one.
        return parameterizedChannels.map { channels -> copy(channelPatterns = channels) }
    }

    private fun substituteParameter(parameterValue: String, channel: String, parameterName: String, channelPattern: ChannelPattern): String {
        // An empty value drops the placeholder without validation and leaves the doubled dot for
        // normalizeChannelName.
        if (parameterValue.isEmpty()) {
            return channel.replace("{$parameterName}", "")
        }

        // A name with no declared parameter pattern leaves the channel unchanged, so its
        // placeholder is later removed by normalization rather than filled.
        if (channelPattern.parameterPatterns.keys.contains(parameterName)) {
            val parameterPattern = channelPattern.parameterPatterns[parameterName]!!
            val validationResult = validateParameter(parameterValue, parameterPattern)
            if (validationResult is Result.Failure) {
                // One failing value aborts parameterization for every map, not just the current
                // one.
                throw ContractException("Parameter: $parameterName does not match the schema: ${validationResult.reportString()}")
            }
            return channel.replace("{$parameterName}", parameterValue)
        }

        return channel
    }

    /**
     * Any parse or match exception becomes a Result.Failure, so substituteParameter handles a
     * single failure path.
     */
    private fun validateParameter(parameterValue: String, parameterPattern: Pattern): Result {
        return try {
            val parsedValue = parameterPattern.parse(parameterValue, resolver)
            parameterPattern.matches(parsedValue, resolver).also {
                if (it is Result.Failure) {
                    println("Error validating parameter: $parameterValue")
                    println(it.reportString())
                }
            }
        } catch (e: Throwable) {
            println("Error parsing parameter: $parameterValue")
            println(exceptionCauseMessage(e))
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    /**
     * Example: "{tenant}.orders" loses its placeholder to become ".orders", then the leading dot
     * is trimmed to give "orders".
     */
    private fun normalizeChannelName(channelName: String): String {
        val resolvedChannelNameKey =
            channelName.replace(Regex("""\{[^}]*\}"""), "")
                .replace(Regex("""\.{2,}"""), ".")

        // Removes at most one leading or one trailing dot.
        return resolvedChannelNameKey.replace(Regex("""^\.|\.$"""), "")
    }

    /**
     * The resolver is rebuilt on each access, so the EXTENDED_SCHEMA system property is read every
     * time. When it is "true", unexpected keys are ignored during matching.
     */
    val resolver: Resolver
        get() =
            if (System.getProperty("EXTENDED_SCHEMA") == "true")
                Resolver(newPatterns = newPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
            else
                Resolver(newPatterns = newPatterns)

    /**
     * The topic must equal a normalized key exactly; there is no placeholder matching here.
     */
    fun findChannelPatternAndResolver(topic: String): Pair<ChannelPattern, Resolver>? {
        val channelPattern = channelPatterns[topic] ?: return null
        return Pair(channelPattern, resolver)
    }

    fun findMessagePatternAndResolver(topic: String, operation: String): Pair<MessagePattern, Resolver>? {
        val channelPattern = channelPatterns[topic] ?: return null
        // Returns null if the channel lacks this operation.
        val messagePattern = channelPattern.operationPatterns[operation]?.messagePattern ?: return null
        return Pair(messagePattern, resolver)
    }

    fun generateContractTests(): List<AsyncContractTest> {
        return scenarios.flatMap { it.generateTests() }
    }

    private fun loadExternalisedExamples(): Map<String, List<ExternalizedAsyncExample>> {
        // A missing directory, an unreadable listing and an empty directory all give an empty map.
        val testDir: File = findTestDirectory(File(asyncApiFilePath)) ?: return emptyMap()
        if (!testDir.exists()) return emptyMap()

        val exampleFiles = testDir.listFiles()
            ?: return emptyMap()

        if(exampleFiles.isEmpty()) return emptyMap()

        val externalExamples: List<ExternalizedAsyncExample> = loadExternalisedExamples(exampleFiles)
        return externalExamples.groupBy { it.channel }
    }

    private fun loadExternalisedExamples(
        exampleFiles: Array<File>
    ): List<ExternalizedAsyncExample> {
        return exampleFiles.fold(emptyList()) { acc, file ->
            val content = File(file.canonicalPath).readText()
            val json = objectMapper.readTree(content)
            val requiredExamples = json["channel"]?.fields()?.asSequence()?.flatMap(channelExampleMapper(file))?.toList() ?: emptyList()
            acc.plus(requiredExamples)
        }
    }

    private fun findTestDirectory(file: File): File? {
        val testDirPath: String = file.path
        val testDirectory: File? = deriveTestDirectory(testDirPath)

        if(testDirectory?.exists() == true) {
            getLogger().log("Test directory ${testDirectory.canonicalPath} found")
            return testDirectory
        }

        return null
    }

    /**
     * Example: "specs/pubsub.yaml" resolves to "pubsub_tests" beside the canonical spec file. A
     * blank path gives null.
     */
    private fun deriveTestDirectory(specPath: String): File? {
        if (specPath.isBlank()) return null

        val specFile = File(specPath).canonicalFile
        val specDir = specFile.parentFile
        val specNameWithOutExtension = specFile.nameWithoutExtension

        return specDir.resolve("${specNameWithOutExtension}_tests")
    }
}
