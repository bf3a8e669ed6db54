/*
 * Stand-in for the io.ralraro.core library (not served by any registry): settings, error messages
 * and the local ralraro.json config, which lists test contracts and stub (mock) contracts as spec
 * file paths:
 * {"testContracts": ["orders.yaml"], "stubContracts": ["orders.yaml"]}
 */
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.ContractException
import java.io.File

fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause }.mapNotNull { it.message ?: it.javaClass.simpleName }
        .joinToString(System.lineSeparator())

fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
    System.getenv(envVarName) ?: System.getProperty(propertyName)

object Flags {
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)
}

data class ContractSourceEntry(val path: String)

data class ContractSource(val testContracts: List<ContractSourceEntry>, val stubContracts: List<ContractSourceEntry>)

class ContractsSelectorPredicate(val selector: (ContractSource) -> List<ContractSourceEntry>)

/**
 * Reads the config file from the working directory; the working folder named by the second
 * argument holds checkouts of remote contracts, which local files don't need.
 */
fun contractFilePathsFrom(
    configFileName: String,
    workingDirectory: String,
    selector: (ContractSource) -> List<ContractSourceEntry>,
): List<ContractSourceEntry> {
    val configFile = File(configFileName)
    if (!configFile.exists()) throw ContractException("Config file ${configFile.absolutePath} does not exist")
    val config = ObjectMapper().readTree(configFile)
    fun entries(key: String) = config[key]?.map { ContractSourceEntry(it.asText()) } ?: emptyList()
    return selector(ContractSource(entries("testContracts"), entries("stubContracts")))
}

/**
 * With failOnMissingFile, a listed contract that does not exist is an error.
 */
fun contractFilePathsFrom(
    configFileName: String,
    workingDirectory: String,
    failOnMissingFile: Boolean,
    predicate: ContractsSelectorPredicate,
): List<ContractSourceEntry> =
    contractFilePathsFrom(configFileName, workingDirectory, predicate.selector).onEach {
        if (failOnMissingFile && !File(it.path).exists())
            throw ContractException("Contract file ${it.path} listed in $configFileName does not exist")
    }
