/*
 * Stand-in for the io.ralraro.core library (not served by any registry): console logging.
 */
package io.ralraro.core.log

class Logger {
    fun log(message: String) = println(message)

    fun debug(message: String) = println(message)
}

@get:JvmName("defaultLogger")
val logger = Logger()

fun getLogger(): Logger = logger

fun consoleLog(message: String) = logger.log(message)
