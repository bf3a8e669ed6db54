/*
 * Stand-in for the io.ralraro.core library (not served by any registry): patterns that parse text
 * into values, match values (reporting each failure with its key path) and generate sample values,
 * and the JSON parsing helpers they rest on.
 */
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlin.random.Random

class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    cause: Throwable? = null,
) : Exception(errorMessage, cause)

object IgnoreUnexpectedKeys

interface Pattern {
    fun parse(value: String, resolver: Resolver): Value

    fun matches(sampleData: Value?, resolver: Resolver): Result

    /** The pattern that only the given example value matches. */
    fun parseToType(value: String, resolver: Resolver): Pattern = ExactValuePattern(parse(value, resolver))

    fun generate(resolver: Resolver): Value
}

private fun mismatch(expected: String, actual: Value?): Result =
    Result.Failure("Expected $expected, actual was ${actual?.toStringLiteral() ?: "missing"}")

class StringPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is StringValue) Result.Success() else mismatch("string", sampleData)

    override fun generate(resolver: Resolver): Value =
        StringValue((1..8).map { ('a'..'z').random() }.joinToString(""))
}

class NumberPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        value.trim().toBigDecimalOrNull()?.let { NumberValue(it) }
            ?: throw ContractException("\"$value\" is not a number")

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is NumberValue) Result.Success() else mismatch("number", sampleData)

    override fun generate(resolver: Resolver): Value = NumberValue(Random.nextInt(1000))
}

class BooleanPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        value.trim().toBooleanStrictOrNull()?.let { BooleanValue(it) }
            ?: throw ContractException("\"$value\" is not a boolean")

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else mismatch("boolean", sampleData)

    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
}

object NullPattern : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isBlank() || value.trim() == "null") NullValue else throw ContractException("\"$value\" is not null")

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NullValue) Result.Success() else mismatch("null", sampleData)

    override fun generate(resolver: Resolver): Value = NullValue
}

data class ExactValuePattern(val pattern: Value) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        if (pattern is StringValue) StringValue(value) else parsedJSON(value)

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == pattern) Result.Success() else mismatch(pattern.toStringLiteral(), sampleData)

    override fun generate(resolver: Resolver): Value = pattern
}

data class EnumPattern(val values: List<Value>) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        values.firstOrNull { it.toStringLiteral() == value }
            ?: throw ContractException("\"$value\" is not one of ${values.joinToString { it.toStringLiteral() }}")

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData in values) Result.Success()
        else mismatch("one of ${values.joinToString { it.toStringLiteral() }}", sampleData)

    override fun generate(resolver: Resolver): Value = values.random()
}

data class AnyPattern(val pattern: List<Pattern>, val extensions: Map<String, Any> = emptyMap()) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        pattern.firstNotNullOfOrNull { option ->
            runCatching { option.parse(value, resolver) }.getOrNull()?.takeIf { option.matches(it, resolver).isSuccess() }
        } ?: throw ContractException("\"$value\" matches none of the options")

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it.isSuccess() }) return Result.Success()
        return Result.Failure.fromFailures(listOf(Result.Failure("No option matched")) + results.filterIsInstance<Result.Failure>())
    }

    override fun generate(resolver: Resolver): Value = pattern.first().generate(resolver)
}

data class DeferredPattern(val pattern: String) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value = resolver.getPattern(pattern).parse(value, resolver)

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        resolver.getPattern(pattern).matches(sampleData, resolver)

    override fun generate(resolver: Resolver): Value = resolver.getPattern(pattern).generate(resolver)
}

/** Keys that end in "?" are optional. */
data class JSONObjectPattern(val pattern: Map<String, Pattern> = emptyMap()) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch("json object", sampleData)
        val actual = sampleData.jsonObject
        val missing = pattern.keys.filter { !it.endsWith("?") && it !in actual }
            .map { Result.Failure("Expected key named \"$it\" was missing").breadCrumb(it) }
        val unexpected = if (resolver.ignoreUnexpectedKeys) emptyList()
        else actual.keys.filter { it !in pattern && "$it?" !in pattern }
            .map { Result.Failure("Key named \"$it\" was unexpected").breadCrumb(it) }
        val mismatches = actual.mapNotNull { (key, value) ->
            (pattern[key] ?: pattern["$key?"])?.matches(value, resolver)?.breadCrumb(key)
        }
        val failures = (missing + unexpected + mismatches).filterIsInstance<Result.Failure>()
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun generate(resolver: Resolver): Value =
        JSONObjectValue(pattern.filterKeys { !it.endsWith("?") }.mapValues { it.value.generate(resolver) })
}

data class ListPattern(val pattern: Pattern) : Pattern {
    override fun parse(value: String, resolver: Resolver): Value =
        parsedJSON(value) as? JSONArrayValue ?: throw ContractException("Expected a JSON array, got: $value")

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("json array", sampleData)
        val failures = sampleData.list.mapIndexed { index, value -> pattern.matches(value, resolver).breadCrumb("[$index]") }
            .filterIsInstance<Result.Failure>()
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(listOf(pattern.generate(resolver)))
}

fun toJSONObjectPattern(map: Map<String, Pattern>): JSONObjectPattern = JSONObjectPattern(map)

private val jsonMapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

private fun JsonNode.toValue(): Value = when {
    isObject -> JSONObjectValue(properties().associate { (key, node) -> key to node.toValue() })
    isArray -> JSONArrayValue(map { it.toValue() })
    isNumber -> NumberValue(decimalValue())
    isBoolean -> BooleanValue(booleanValue())
    isNull -> NullValue
    else -> StringValue(asText())
}

/** JSON text becomes its value; text that is not JSON stays a StringValue. */
fun parsedJSON(content: String): Value =
    runCatching { jsonMapper.readTree(content) }.getOrNull()?.takeUnless { it.isMissingNode }?.toValue()
        ?: StringValue(content)

fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJSON(content) as? JSONObjectValue ?: throw ContractException("Expected a JSON object, got: $content")

fun parsedValue(content: String?): Value = parsedJSON(content ?: "")
