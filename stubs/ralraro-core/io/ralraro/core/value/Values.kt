/*
 * Stand-in for the io.ralraro.core library (not served by any registry): parsed values, compared
 * by content.
 */
package io.ralraro.core.value

import com.fasterxml.jackson.databind.ObjectMapper
import java.math.BigDecimal

interface Value {
    fun toStringLiteral(): String

    fun toPlainValue(): Any?
}

data class StringValue(val string: String = "") : Value {
    override fun toStringLiteral(): String = string

    override fun toPlainValue(): Any = string
}

class NumberValue(number: Number) : Value {
    val number: BigDecimal = BigDecimal(number.toString()).stripTrailingZeros()

    override fun toStringLiteral(): String = number.toPlainString()

    override fun toPlainValue(): Any = number

    override fun equals(other: Any?): Boolean = other is NumberValue && other.number.compareTo(number) == 0

    override fun hashCode(): Int = number.hashCode()

    override fun toString(): String = "NumberValue(${toStringLiteral()})"
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toStringLiteral(): String = booleanValue.toString()

    override fun toPlainValue(): Any = booleanValue
}

object NullValue : Value {
    override fun toStringLiteral(): String = "null"

    override fun toPlainValue(): Any? = null
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toStringLiteral(): String = ObjectMapper().writeValueAsString(toPlainValue())

    override fun toPlainValue(): Any = list.map { it.toPlainValue() }
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toStringLiteral(): String = ObjectMapper().writeValueAsString(toPlainValue())

    override fun toPlainValue(): Any = jsonObject.mapValues { it.value.toPlainValue() }
}
