/*
 * Helpers for working with async operation patterns: finding the message pattern for a channel and
 * action, reading a reply correlation id from headers, loading overlay text for a spec, and
 * validating an example. checkIfValidPayload chains these steps: it finds the pattern, serialises
 * the headers to JSON, parses the message with MessagePattern.parse and then checks it with
 * matches.
 */
package io.ralraro.googlepubsub.mock.spec

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel
import com.asyncapi.v3._0_0.model.channel.message.CorrelationId
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.component.Components
import com.asyncapi.v3._0_0.model.operation.Operation
import com.asyncapi.v3._0_0.model.operation.OperationAction
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.jayway.jsonpath.JsonPath
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.utilities.Flags
import io.ralraro.googlepubsub.mock.AsyncFeatureV3
import io.ralraro.googlepubsub.mock.SendReceiveScenario
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.newLine
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import org.yaml.snakeyaml.Yaml

const val OVERLAY_FILE = "OVERLAY_FILE"

fun consoleLogWithTag(message: String) {
    logger.log("[Ralraro] $message")
}

fun List<AsyncOperationPattern>.messagePatternFor(
    topic: String,
    action: AsyncAction
): MessagePattern? {
    // A direct channel and action match takes precedence; if that operation has no message
    // pattern, the reply search below still runs.
    this.find { it.channel == topic && it.action == action }?.messagePattern?.let {
        return it
    }

    // Reply channels are matched only for SEND, and the reply pattern is returned even when it is
    // null.
    this.find { it.replyChannel == topic && action == AsyncAction.SEND }?.let {
        return it.replyMessagePattern
    }

    return null
}

fun <T> correlationIdFrom(
    headers: Map<String, T>,
    replyCorrelationIdLocation: String
): String {
    // Only header-based locations are supported; any other location yields an empty id.
    if (!replyCorrelationIdLocation.contains("\$message.header#"))
        return ""

    // The header name is the last path segment; for example "$message.header#/correlationId" gives
    // "correlationId".
    val correlationIdHeaderName = replyCorrelationIdLocation.split("/").last()
    return headers.mapValues { (_, value) ->
        when {
            // JSON string primitives are unwrapped, so a primitive holding abc yields abc rather
            // than the quoted form.
            value is JsonPrimitive && value.isString -> value.content
            else -> value.toString()
        }
    }[correlationIdHeaderName].orEmpty()
}

fun getOverlayContent(specFile: File): String {
    val specContainerFile = specFile.parentFile ?: File(".")
    // The default overlay sits beside the spec; for example orders.yaml looks for
    // orders_overlay.yaml.
    val defaultOverlayFile = specContainerFile.resolve(specFile.nameWithoutExtension + "_overlay.yaml")

    return when {
        defaultOverlayFile.exists() -> {
            consoleLog("[Ralraro] Applying the overlay file specified at: ${defaultOverlayFile.path}")
            defaultOverlayFile.readText()
        }

        else -> Flags.getStringValue(OVERLAY_FILE)?.let { overlayFilePath ->
            consoleLog("[Ralraro] Applying the overlay file specified at: ${File(overlayFilePath).path}")
            // An explicitly configured overlay path that does not exist is an error, while having
            // no overlay at all yields "".
            File(overlayFilePath).takeIf { it.exists() }?.readText()
                ?: throw ContractException("Could not find overlay file at $overlayFilePath", overlayFilePath)
        } ?: ""
    }
}

fun List<AsyncOperationPattern>.checkIfValidPayload(
    topic: String,
    payload: String,
    headers: Map<String, String>,
    action: AsyncAction,
    resolver: Resolver,
    exampleName: String
) {
    val messagePattern = messagePatternFor(topic, action)
        ?: throw ContractException("The provided example '${exampleName}'\'s $action action data is invalid and does not conform to the spec since no corresponding pattern found.")

    // MessageData carries headers as JSON text, which parse reads back as an object.
    val headerStr = ObjectMapper().writeValueAsString(headers)
    val messageValue = messagePattern.parse(MessageData(payload, headerStr), resolver)
    val matchResult = messagePattern.matches(messageValue, resolver)
    if (matchResult is Result.Failure) {
        val message =
            "The provided example '${exampleName}'\'s $action action data is invalid.${newLine}Reason: ${matchResult.reportString()}"
        logger.log(message)
        throw ContractException(message)
    }
}

/**
 * An AsyncAPI 3.0.0 spec: one AsyncOperationPattern per operation, its component schemas as the
 * resolver's patterns, and the scenarios of the example files in EXAMPLES_DIR.
 */
class AsyncApiSpecificationV3 private constructor(private val specPath: String, private val asyncApi: AsyncAPI) {
    companion object {
        /**
         * The overlay's actions are applied to the spec text before it is parsed.
         */
        fun from(path: String, overlayContent: String): AsyncApiSpecificationV3 {
            val input = File(path).readText()
            if (Yaml().load<Map<String, Any?>>(input)?.get("asyncapi")?.toString() != "3.0.0")
                throw ContractException("Ignoring $path as it is not an AsyncAPI 3.0.0 spec")

            val massagedContent = massageSpecIntoParseableForm(applyOverlay(input, overlayContent))
            return AsyncApiSpecificationV3(path, ObjectMapper(YAMLFactory()).readValue(massagedContent, AsyncAPI::class.java))
        }

        /**
         * Each action's target is a JSONPath: remove: true deletes what it selects, and otherwise
         * the keys of update are set on each selected object.
         */
        private fun applyOverlay(specText: String, overlayContent: String): String {
            if (overlayContent.isBlank()) return specText
            val yamlMapper = ObjectMapper(YAMLFactory())
            val spec = JsonPath.parse(yamlMapper.readValue(specText, Any::class.java))
            val overlay = yamlMapper.readValue(overlayContent, Map::class.java)
            (overlay["actions"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach { action ->
                val target = action["target"].toString()
                if (action["remove"] == true) spec.delete(target)
                else (action["update"] as? Map<*, *>)?.forEach { (key, value) -> spec.put(target, key.toString(), value) }
            }
            return yamlMapper.writeValueAsString(spec.json<Any>())
        }
    }

    fun toFeature(): AsyncFeatureV3 {
        val componentSchemas = asyncApi.components?.schemas.orEmpty().mapValues { toPattern(schemaOf(it.value)) }
            .mapKeys { "(${it.key})" }
        val resolver = if (System.getProperty("EXTENDED_SCHEMA") == "true")
            Resolver(newPatterns = componentSchemas).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else Resolver(newPatterns = componentSchemas)
        val operationPatterns = asyncApi.operations.orEmpty().values.map { toOperationPattern(resolve(it) as Operation) }

        val exampleFiles = System.getProperty("EXAMPLES_DIR")?.split(",").orEmpty().flatMap { dir ->
            File(dir).walk().filter { it.isFile && it.extension == "json" }.toList()
        }
        val scenarios = exampleFiles.map { SendReceiveScenario.from(it, specPath, operationPatterns, resolver) }
        return AsyncFeatureV3(scenarios, resolver, operationPatterns)
    }

    private fun toOperationPattern(operation: Operation): AsyncOperationPattern {
        val channel = resolve(operation.channel) as Channel
        val message = messageOf(operation.messages, channel)
        val reply = operation.reply?.let { resolve(it) as OperationReply }
        val replyMessage = reply?.let { messageOf(it.messages, resolve(it.channel) as Channel) }
        return AsyncOperationPattern(
            channel = topicOf(operation.channel),
            action = if (operation.action == OperationAction.SEND) AsyncAction.SEND else AsyncAction.RECEIVE,
            messagePattern = message?.let { toMessagePattern(it) },
            replyChannel = reply?.channel?.let { topicOf(it) },
            replyMessagePattern = replyMessage?.let { toMessagePattern(it) },
            correlationIdLocation = correlationIdLocationOf(message),
            replyCorrelationIdLocation = correlationIdLocationOf(replyMessage)
        )
    }

    /**
     * The topic is the channel's address, or its key when it has none.
     */
    private fun topicOf(channelRef: Reference): String =
        (resolve(channelRef) as Channel).address ?: channelRef.ref.lastRefSegment()

    /**
     * The operation's first message, or else the channel's first message.
     */
    private fun messageOf(messages: List<Reference>?, channel: Channel): Message? =
        (messages?.firstOrNull() ?: channel.messages?.values?.firstOrNull())?.let { resolve(it) as Message }

    private fun toMessagePattern(message: Message): MessagePattern =
        MessagePattern(message.payload?.let { toPattern(schemaOf(it)) }, message.headers?.let { toPattern(schemaOf(it)) })

    private fun correlationIdLocationOf(message: Message?): String =
        message?.correlationId?.let { (resolve(it) as? CorrelationId)?.location }.orEmpty()

    private fun toPattern(schema: AsyncAPISchema) = SchemaPatterns(::resolveSchemaRef).toPattern(schema)

    private fun schemaOf(value: Any?): AsyncAPISchema = resolve(value) as AsyncAPISchema

    /**
     * A message ref stands for the message's payload schema.
     */
    private fun resolveSchemaRef(ref: String): AsyncAPISchema =
        when (val target = resolve(Reference(ref))) {
            is Message -> schemaOf(target.payload)
            else -> target as? AsyncAPISchema ?: throw ContractException("Referenced entity: $ref not found")
        }

    /**
     * Follows references, such as #/channels/orders/messages/order, through the spec until the
     * object they name.
     */
    private fun resolve(value: Any?): Any? {
        if (value !is Reference) return value
        return value.ref.removePrefix("#/").split("/").fold<String, Any?>(asyncApi) { node, key ->
            resolve(
                when (node) {
                    is AsyncAPI -> if (key == "channels") node.channels else node.components
                    is Components -> mapOf("schemas" to node.schemas, "messages" to node.messages, "correlationIds" to node.correlationIds)[key]
                    is Channel -> node.messages
                    is Map<*, *> -> node[key]
                    else -> null
                }
            )
        }
    }
}
