/*
 * Stand-in for the io.ralraro.core library (not served by any registry): the resolver that holds
 * the named component patterns and the unexpected-key rule, and the config file name.
 */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern

const val configFileName = "ralraro.json"

data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val ignoreUnexpectedKeys: Boolean = false,
) {
    fun withUnexpectedKeyCheck(check: IgnoreUnexpectedKeys): Resolver = copy(ignoreUnexpectedKeys = true)

    fun getPattern(name: String): Pattern =
        newPatterns[name] ?: throw ContractException("Pattern $name is not defined in the specification")
}
