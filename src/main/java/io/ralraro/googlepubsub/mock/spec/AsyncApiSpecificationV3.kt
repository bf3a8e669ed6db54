/*
 * Helpers for working with async operation patterns: finding the message pattern for a channel and
 * action, reading a reply correlation id from headers, loading overlay text for a spec, and
 * validating an example. checkIfValidPayload chains these steps: it finds the pattern, serialises
 * the headers to JSON, parses the message with MessagePattern.parse and then checks it with
 * matches.
 */
package io.ralraro.googlepubsub.mock.spec

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.newLine
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import java.io.File
import kotlinx.serialization.json.JsonPrimitive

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
