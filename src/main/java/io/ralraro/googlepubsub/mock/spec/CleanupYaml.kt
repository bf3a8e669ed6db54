/*
 * Loads YAML, recursively strips every "example" key and rewrites "nullable: true" on scalar types
 * into a type list that includes "null", then dumps the result in block style with an explicit
 * document start.
 */
package io.ralraro.googlepubsub.mock.spec

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

fun massageSpecIntoParseableForm(yaml: String): String {
    val specYaml = Yaml().load<Any>(yaml)
    // Only a map root is cleaned; any other root is dumped unchanged.
    if (specYaml is LinkedHashMap<*, *>)
        cleanupMap(specYaml as MutableMap<Any, Any>)

    val options = DumperOptions().apply {
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        isPrettyFlow = true
        isExplicitStart = true
    }

    return Yaml(options).dump(specYaml)
}

private fun cleanupMap(yamlMap: MutableMap<Any, Any>) {
    val iterator = yamlMap.iterator()
    while (iterator.hasNext()) {
        val (key, value) = iterator.next()

        when {
            key == "example" -> iterator.remove()
            key == "nullable" -> {
                if (value == true) {
                    val typeValue = listOf("string", "number", "boolean", "integer")
                    // For example, type "string" becomes ["null", "string"], while object or array
                    // types just lose the nullable flag.
                    if (yamlMap["type"] in typeValue)
                        yamlMap["type"] = listOf("null", yamlMap["type"])
                }

                iterator.remove()
            }

            value is MutableMap<*, *> -> cleanupMap(value as MutableMap<Any, Any>)
            // Inside lists only map entries are cleaned; scalars and nested lists are left as they
            // are.
            value is MutableList<*> -> value.forEach { entry ->
                when (entry) {
                    is MutableMap<*, *> -> cleanupMap(entry as MutableMap<Any, Any>)
                }
            }

            else -> continue
        }
    }
}
