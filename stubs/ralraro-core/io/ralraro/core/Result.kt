/*
 * Stand-in for the io.ralraro.core library (not served by any registry): the outcome of a match,
 * where a failure keeps each reason with the path (bread crumbs) at which it was found.
 */
package io.ralraro.core

sealed class Result {
    fun isSuccess(): Boolean = this is Success

    abstract fun breadCrumb(breadCrumb: String): Result

    abstract fun reportString(): String

    class Success : Result() {
        override fun breadCrumb(breadCrumb: String): Result = this

        override fun reportString(): String = ""
    }

    class Failure private constructor(val reasons: List<Pair<List<String>, String>>) : Result() {
        constructor(message: String) : this(listOf(emptyList<String>() to message))

        override fun breadCrumb(breadCrumb: String): Result =
            Failure(reasons.map { (path, message) -> (listOf(breadCrumb) + path) to message })

        override fun reportString(): String =
            reasons.joinToString(System.lineSeparator()) { (path, message) ->
                if (path.isEmpty()) message
                else ">> ${path.joinToString(".").replace(".[", "[")}: $message"
            }

        override fun toString(): String = reportString()

        companion object {
            fun fromFailures(failures: List<Failure>): Failure = Failure(failures.flatMap { it.reasons })
        }
    }
}
