/*
 * Wraps an optional payload pattern and an optional headers pattern for one message, and skips
 * whichever is null. parse turns raw MessageData into a typed MessageValue. matches checks such a
 * value against both patterns and merges their failures. parseToType derives narrower patterns
 * from a concrete example, and generate builds a sample value.
 */
package io.ralraro.googlepubsub.mock.patterns

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.googlepubsub.mock.model.MessageData
import io.ralraro.googlepubsub.mock.model.MessageValue

class MessagePattern(val payloadPattern: Pattern? = null, val headersPattern: Pattern? = null) {
    fun parse(message: MessageData, resolver: Resolver): MessageValue {
        val payloadValue = payloadPattern?.parse(message.payload, resolver)
        // When headers are present, the headers pattern must be a JSONObjectPattern, because its
        // declared keys are read straight from it.
        val headersValue = headersPattern?.let { headersPattern ->
            if (message.headers.isEmpty()) {
                JSONObjectValue()
            } else {
                val declaredHeaders =
                    (headersPattern as JSONObjectPattern).pattern
                val headers =
                    parsedJSONObject(message.headers).jsonObject.mapValues { (_, value) -> value.toStringLiteral() }
                val newHeaders = headers.mapValues { (key, value) ->
                    val headerKey = findKeyOrOptionalKey(key, declaredHeaders)
                    when (headerKey) {
                        // Headers that the pattern does not declare are kept as plain strings
                        // rather than rejected.
                        null -> StringValue(value)
                        else -> {
                            val pattern = declaredHeaders.getValue(headerKey)
                            pattern.parse(value, resolver)
                        }
                    }
                }
                JSONObjectValue(newHeaders)
            }
        }
        return MessageValue(payloadValue, headersValue)
    }

    private fun <T> findExactKey(key: String, map: Map<String, T>): String? {
        return when {
            map.containsKey(key) -> key
            else -> null
        }
    }

    // Optional keys are declared with a trailing "?"
    private fun findKeyOrOptionalKey(key: String, map: Map<String, Pattern>): String? {
        // An exact name wins over the optional form, so "id" is looked up as "id" first and then
        // as "id?".
        return findExactKey(key, map)
            ?: findExactKey("$key?", map)
    }

    fun matches(message: MessageValue, resolver: Resolver): Result {
        val payloadPatternResult = payloadPattern
            ?.matches(message.payload, resolver)
            ?.breadCrumb("PAYLOAD")
            ?.let { listOf(it) } ?: emptyList()

        // Each present part is checked separately and tagged PAYLOAD or HEADERS, so a failure
        // report shows which part broke.
        val headersPatternResult = headersPattern
            ?.matches(message.headers, resolver)
            ?.breadCrumb("HEADERS")
            ?.let { listOf(it) } ?: emptyList()

        val results = payloadPatternResult + headersPatternResult
        // Successes are dropped and all failures are merged, so payload and header problems are
        // reported together; with no patterns at all the result is Success.
        return results.filterIsInstance<Result.Failure>().let {
            when {
                it.isEmpty() -> Result.Success()
                else -> Result.Failure.fromFailures(it)
            }
        }
    }

    fun parseToType(message: MessageData, resolver: Resolver): MessagePattern {
        val payloadPattern = payloadPattern?.parseToType(message.payload, resolver)
        // The raw headers JSON string is handed over unchanged as the example value for the
        // headers pattern.
        val headersPattern = headersPattern?.parseToType(message.headers, resolver)
        return MessagePattern(
            payloadPattern,
            headersPattern,
        )
    }

    fun generate(resolver: Resolver): MessageValue {
        val payloadValue = payloadPattern?.generate(resolver)
        // The generated headers are cast to a JSON object, so the headers pattern must produce
        // one.
        val headersValue = headersPattern?.generate(resolver) as JSONObjectValue?
        return MessageValue(payloadValue, headersValue)
    }
}
