/*
 * Examples of a message: one inline in a specification, and one read from an example file under a
 * channel name.
 */
package io.ralraro.googlepubsub.mock

import com.fasterxml.jackson.databind.JsonNode
import java.io.File

data class MessageExample(val name: String?, val payload: String, val headers: Map<String, String>)

data class ExternalizedAsyncExample(val channel: String, val example: JsonNode)

/**
 * Maps a "channel" entry of an example file, holding one example or a list of them, to its
 * examples.
 */
fun channelExampleMapper(file: File): (Map.Entry<String, JsonNode>) -> List<ExternalizedAsyncExample> =
    { (channel, examples) ->
        (if (examples.isArray) examples.toList() else listOf(examples)).map { ExternalizedAsyncExample(channel, it) }
    }
