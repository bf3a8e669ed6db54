/*
 * Turns an AsyncAPI file into an AsyncFeature that holds channel patterns, message-pair scenarios
 * and the component schemas used to resolve references. Construction reads and parses the file.
 * toAsyncFeature then builds a ChannelPattern for each channel, converting each publish and
 * subscribe message into payload and header patterns. Schema conversion runs through toPattern,
 * which tries message references, other references, oneOf, allOf and plain types in that order.
 * Scenarios pair each named publish example with the subscribe examples of the same name, and JSON
 * example files are added from the directories listed in the EXAMPLES_DIR system property.
 */
package io.ralraro.googlepubsub.mock.spec

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.Parameter
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.channel.message.OneOfMessages
import com.asyncapi.v2._6_0.model.channel.operation.Operation
import com.asyncapi.v2._6_0.model.component.Components
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.googlepubsub.mock.AsyncFeature
import io.ralraro.googlepubsub.mock.AsyncScenario
import io.ralraro.googlepubsub.mock.MessageExample
import io.ralraro.googlepubsub.mock.SendReceiveScenario
import io.ralraro.googlepubsub.mock.model.GooglePubSubMessage
import io.ralraro.googlepubsub.mock.model.OperationType
import io.ralraro.googlepubsub.mock.patterns.ChannelPattern
import io.ralraro.googlepubsub.mock.patterns.MessagePattern
import io.ralraro.googlepubsub.mock.patterns.OperationPattern
import org.yaml.snakeyaml.Yaml
import java.io.File

/**
 * asyncApiFile is both the path that is read and the feature name passed to AsyncFeature.
 */
class AsyncApiSpecification(private val asyncApiFile: String) {
    /**
     * Loaded eagerly, so the constructor throws if the file is unreadable or has no top-level
     * asyncapi key.
     */
    private var asyncApi: AsyncAPI = loadSpecification(asyncApiFile)

    /**
     * Reads the whole file as text, rejects anything that is not AsyncAPI, and only then
     * deserialises the content into the AsyncAPI model.
     */
    private fun loadSpecification(specName: String): AsyncAPI {
        val input = File(specName).readText()

        // The check runs on the raw text, before any transformation, so a rejected file never
        // reaches Jackson.
        if (!isAsyncApiSpec(input))
            throw ContractException("Ignoring $specName as it is not an async api spec")

        val massagedAsyncApiContent = massageSpecIntoParseableForm(input)
        // Jackson with a YAML factory maps the prepared text onto the AsyncAPI 2.6.0 model
        // classes.
        val objectMapper = ObjectMapper(YAMLFactory())
        return objectMapper.readValue(massagedAsyncApiContent, AsyncAPI::class.java)
    }

    /**
     * Parses the text with SnakeYAML and checks only for a top-level asyncapi key. JSON also
     * parses here because it is valid YAML.
     */
    private fun isAsyncApiSpec(input: String): Boolean {
        return Yaml().load<Map<String, Any?>>(input).containsKey("asyncapi")
    }

    /**
     * lines()[1] is the second line; input with fewer than two lines throws
     * IndexOutOfBoundsException.
     */
    private fun secondLineOf(input: String): String {
        return input.lines()[1]
    }

    /**
     * The steps run in order: channel patterns first, then component schemas, then a Resolver
     * built from them, which scenario loading needs to check external example files.
     */
    fun toAsyncFeature(): AsyncFeature {
        val channelPatterns = toChannelPatterns()
        val componentSchemas = loadComponentSchemas(asyncApi.components)
        val resolver = createResolver(componentSchemas)
        val scenarios = toAsyncScenarios(channelPatterns, resolver)

        return AsyncFeature(
            asyncApiFilePath = asyncApiFile,
            channelPatterns = channelPatterns,
            scenarios = scenarios,
            newPatterns = componentSchemas
        )
    }

    /**
     * Converts each component schema to a Pattern. A Reference entry is resolved first, and a null
     * components section or schemas map gives an empty map.
     */
    private fun loadComponentSchemas(components: Components?): Map<String, Pattern> {
        val rawSchemas = components?.schemas?.mapValues {
            val schema = when (it.value) {
                is Reference -> resolveSchemaRef((it.value as Reference).ref)
                else -> (it.value as AsyncAPISchema)
            }
            toPattern(schema)
        } ?: mapOf()
        // Keys are wrapped in parentheses to match the DeferredPattern names made by
        // deferredRefPattern. For example, schema Order becomes key (Order), which resolves a ref
        // ending in /Order.
        val schemas = rawSchemas.mapKeys {
            "(${it.key})"
        }
        return schemas
    }

    /**
     * Rebuilds the patterns from the parsed model on every call. Channel names are kept as the map
     * keys.
     */
    fun toChannelPatterns(): Map<String, ChannelPattern> {
        val schemaChannels = asyncApi.channels

        val channelPatterns = schemaChannels.mapValues {
            val channelItem = it.value
            toChannelPattern(channelItem)
        }
        return channelPatterns
    }

    /**
     * Each operation is stored under the literal key publish or subscribe. buildExampleScenarios
     * later compares these keys with OperationType strings.
     */
    private fun toChannelPattern(channelItem: ChannelItem): ChannelPattern {
        // The channel description is used as the Pub/Sub topic name, and an empty string is used
        // when there is none.
        val channelPubSubTopicName = channelItem.description ?: ""
        val operationPatterns = mutableMapOf<String, OperationPattern>()

        if (channelItem.publish != null)
            operationPatterns["publish"] = toOperationPattern(channelItem.publish!!)

        if (channelItem.subscribe != null)
            operationPatterns["subscribe"] = toOperationPattern(channelItem.subscribe!!)

        val parameterPatterns = parseParameters(channelItem.parameters)

        return ChannelPattern(
            operationPatterns,
            parameterPatterns,
            channelPubSubTopicName
        )
    }

    /**
     * Inline examples come first in the result and example-file scenarios come after them.
     */
    private fun toAsyncScenarios(channelPatterns: Map<String, ChannelPattern>, resolver: Resolver): List<AsyncScenario> {
        // Scenarios from the examples inlined in the specification
        val examples = channelPatterns.flatMap { (channelName, channelPattern) ->
            channelPattern.operationPatterns.map { (operation, operationPattern) ->
                operationPattern.examples.map {
                    AsyncExample(
                        name = it.name ?: "",
                        channelName = channelName,
                        operation = operation,
                        payload = it.payload,
                        headers = it.headers
                    )
                }
            }.flatten()
        }

        // Scenarios from externalised example files
        val scenarioFiles = findExampleFiles()
        // Files that SendReceiveScenario.from returns null for are dropped.
        val directScenarios = scenarioFiles.mapNotNull { file ->
            SendReceiveScenario.from(file, channelPatterns, resolver)
        }

        // Examples with no name get an empty string, so all unnamed examples fall into one group.
        val exampleScenarios = buildExampleScenarios(examples)
        return exampleScenarios + directScenarios
    }

    /**
     * Builds one scenario per example name. The first publish example gives the message to send,
     * and every subscribe example with the same name gives the messages expected in reply. For
     * example, orderFlow published on channel A and subscribed on B and C gives given A and then
     * [B, C].
     */
    private fun buildExampleScenarios(examples: List<AsyncExample>): List<AsyncScenario> {
        // groupBy keeps the order of first appearance, so scenarios follow the channel and
        // operation order.
        val groupedByName = examples.groupBy { it.name }
        return groupedByName.mapNotNull { (_, examplesList) ->
            val publishExample = examplesList.find { it.operation == OperationType.PUBLISH.toString()}
            val subscribeExamples = examplesList.filter { it.operation == OperationType.SUBSCRIBE.toString() }
            // A group without a publish example or without any subscribe example yields no
            // scenario.
            if (publishExample != null && subscribeExamples.isNotEmpty()){
                SendReceiveScenario(
                    exampleName = publishExample.name,
                    sendMessage = GooglePubSubMessage(
                        topic = publishExample.channelName,
                        payload = publishExample.payload,
                        headers = publishExample.headers
                    ),
                    receiveMessages = subscribeExamples.map {
                        GooglePubSubMessage(
                            topic = it.channelName,
                            payload = it.payload,
                            headers = it.headers
                        )
                    }
                )
            } else null
        }
    }

    /**
     * EXAMPLES_DIR holds comma-separated directories. Each one is walked recursively and only
     * files with the json extension are kept. If the property is unset, no files are returned.
     */
    private fun findExampleFiles(): List<File> {
        val ralraroExampleDirPaths =
            System.getProperty("EXAMPLES_DIR")
                ?.split(",")
                ?.map { File(it) }
                ?: emptyList()

        return ralraroExampleDirPaths.flatMap { ralraroExampleDir ->
            ralraroExampleDir.walk()
                .filter { it.isFile && it.extension == "json" }
                .toList()
        }
    }

    /**
     * Only the exact string true in EXTENDED_SCHEMA makes the resolver ignore keys that the schema
     * does not declare. Any other value keeps the default key check.
     */
    private fun createResolver(componentSchemas: Map<String, Pattern>): Resolver {
        return if (System.getProperty("EXTENDED_SCHEMA") == "true")
            Resolver(newPatterns = componentSchemas).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else Resolver(newPatterns = componentSchemas)
    }

    /**
     * A null parameters map gives an empty map. Otherwise each parameter name maps to the pattern
     * of its schema.
     */
    private fun parseParameters(parameters: MutableMap<String, Any?>?): Map<String, Pattern> {
        if (parameters == null)
            return mapOf()

        val parameterPatterns = parameters.map { (parameterName, parameterType) ->
            parameterName to toParameterPattern(parameterName, parameterType)
        }.toMap()

        return parameterPatterns
    }

    /**
     * A parameter may be a Reference into components.parameters or an inline Parameter. Its schema
     * is converted either directly or through the component schema that its ref names; a schema
     * that holds only a $ref is read as a Reference and resolved first.
     */
    private fun toParameterPattern(parameterName: String, parameterType: Any?): Pattern {
        return when (parameterType) {
            is Reference -> {
                val refName = refName(parameterType)
                // The !! throws if the referenced parameter is not defined under
                // components.parameters.
                val parameter = asyncApi.components?.parameters?.get(refName)!! as Parameter
                val schema = (parameter.schema as? Reference)?.let { resolveSchemaRef(it.ref) } ?: parameter.schema!! as AsyncAPISchema
                val schemaName = schema.ref?.lastRefSegment()
                resolveSchemaPattern(parameterName, schemaName, schema)
            }

            is Parameter -> {
                val schema = (parameterType.schema as? Reference)?.let { resolveSchemaRef(it.ref) } ?: parameterType.schema as AsyncAPISchema
                val schemaName = schema.ref?.lastRefSegment()
                resolveSchemaPattern(parameterName, schemaName, schema)
            }

            else -> throw ContractException("The type specified for $parameterName is not recognized,  currently inline parameter or reference is supported")
        }
    }

    /**
     * A null schemaName means the schema has no ref, so it is converted directly. Otherwise the
     * named component schema is looked up and converted.
     */
    private fun resolveSchemaPattern(parameterName: String, schemaName: String?, schema: AsyncAPISchema): Pattern {
        return when (schemaName) {
            null -> toPattern(schema)
            else -> {
                val parameterSchema = asyncApi.components?.schemas?.get(schemaName)!! as AsyncAPISchema
                toPattern(parameterSchema)
            }
        }
    }

    /**
     * A missing operationId or description becomes an empty string. The message is split into its
     * pattern and its examples.
     */
    private fun toOperationPattern(operation: Operation): OperationPattern {
        val operationName = operation.operationId ?: ""
        val description = operation.description ?: ""
        val (messagePattern, examples) = parseMessage(operation.message)
        return OperationPattern(
            messagePattern,
            examples,
            operationName,
            description
        )
    }

    /**
     * A null message throws. Otherwise each parser returns null when the message is not of its
     * type, so the first one that matches decides.
     */
    private fun parseMessage(message: Any?): Pair<MessagePattern, List<MessageExample>> {
        if (message == null)
            throw ContractException("Message definition missing")

        // The order is inline Message, then OneOfMessages, then Reference. A value matching none
        // of them throws.
        return message.parseInlineMessage()
            ?: message.parseOneOfMessages()
            ?: message.parseReferencedMessage()
            ?: throw ContractException("Message type not recognized, currently inline message, oneOf or reference supported")
    }

    /**
     * Looks the reference up by its last path segment in components.messages. Its payload, headers
     * and examples are then converted in the same way as an inline message.
     */
    private fun Any?.parseReferencedMessage(): Pair<MessagePattern, List<MessageExample>>? {
        if (this !is Reference) {
            return null
        }
        val messageName = refName(this)
        val referencedMessageSchema = asyncApi.components?.messages?.get(messageName)!! as Message
        val payload = referencedMessageSchema.payload?.let {
            toPattern(referencedMessageSchema.payload as AsyncAPISchema)
        }
        val headers = referencedMessageSchema.headers?.let {
            parseHeaders(it)
        }
        val messageExamples = parseMessageExamples(referencedMessageSchema)
        val messagePattern = MessagePattern(payload, headers)
        return Pair(messagePattern, messageExamples)
    }

    /**
     * Keys each alternative by its ref segment or its message name. A Message without a name
     * throws in toMessageKey.
     */
    private fun Any?.parseOneOfMessages(): Pair<MessagePattern, List<MessageExample>>? {
        if (this !is OneOfMessages) {
            return null
        }
        val oneOfMessages = this.oneOf
        val messages = oneOfMessages.map {
            when (it) {
                is Reference -> Pair(refName(it), it)
                is Message -> Pair(it.toMessageKey(), it)
                else -> throw ContractException("OneOfMessages did not have a 200 response")
            }
        }

        // The first alternative whose key starts with 20 is chosen. If none does, the first oneOf
        // entry is used. The choice is then parsed again through parseMessage, so nested forms are
        // handled too.
        val firstMessage = messages.find { (messageRef, _) ->
            messageRef.startsWith("20")
        }?.second ?: this.oneOf.first()

        return parseMessage(firstMessage)
    }

    /**
     * Payload and headers stay null when the message has none, so MessagePattern can carry either
     * one as absent.
     */
    private fun Any?.parseInlineMessage(): Pair<MessagePattern, List<MessageExample>>? {
        if (this !is Message) {
            return null
        }

        // A referenced payload is looked up under components.messages by its last segment. The
        // inline message's own examples and headers are not used in that case.
        if (this.payload is Reference) {
            return this.payload.parseReferencedMessage()
        }

        val messageExamples = parseMessageExamples(this)
        val payload = this.payload?.let {
            toPattern(this.payload as AsyncAPISchema)
        }
        val headers = this.headers?.let {
            parseHeaders(it)
        }
        val messagePattern = MessagePattern(payload, headers)
        return Pair(messagePattern, messageExamples)
    }

    /**
     * A header Reference is looked up in components.schemas. If the schema it finds has its own
     * ref, resolveHeaderPattern follows that one as well, until a schema without a ref is
     * converted.
     */
    private fun parseHeaders(headers: Any): Pattern {
        return when (headers) {
            is Reference -> {
                val headerRefName = refName(headers)
                val headerSchema = asyncApi.components?.schemas?.get(headerRefName)!! as AsyncAPISchema
                val ref = headerSchema.ref?.lastRefSegment()
                resolveHeaderPattern(ref, headerSchema)
            }

            is AsyncAPISchema -> {
                val ref = headers.ref?.lastRefSegment()
                resolveHeaderPattern(ref, headers)
            }

            else -> throw ContractException("Unsupported header type")
        }
    }

    /**
     * A null ref converts the schema itself. Otherwise the named component schema goes back
     * through parseHeaders.
     */
    private fun resolveHeaderPattern(ref: String?, headerSchema: AsyncAPISchema): Pattern {
        return when (ref) {
            null -> toPattern(headerSchema)
            else -> {
                val referencedSchema = asyncApi.components?.schemas?.get(ref)!! as AsyncAPISchema
                parseHeaders(referencedSchema)
            }
        }
    }

    /**
     * A message with no examples gives an empty list.
     */
    private fun parseMessageExamples(messageSchema: Message): List<MessageExample> {
        val examples = messageSchema.examples ?: return emptyList()

        return examples.map {
            // Every example must have a payload. A single example without one aborts the whole
            // list.
            if (it.payload == null) throw NotImplementedError("Payload is not provided in one of the examples")
            val headers = it.headers?.mapValues { it.value.toString() } ?: emptyMap()

            // Map and List payloads are serialised to JSON strings, and any other value uses
            // toString. Header values are always converted to strings.
            when (val payload = it.payload) {
                is Map<*, *> -> {
                    val payloadString = ObjectMapper().writeValueAsString(payload)
                    MessageExample(
                        name = it.name,
                        payload = payloadString,
                        headers = headers
                    )
                }

                is List<*> -> {
                    val payloadString = ObjectMapper().writeValueAsString(payload)
                    MessageExample(
                        name = it.name,
                        payload = payloadString,
                        headers = headers
                    )
                }

                else -> MessageExample(
                    name = it.name,
                    payload = payload.toString(),
                    headers = headers
                )
            }
        }
    }

    /**
     * The message name is treated as a ref-like path, and only its last segment is used as the
     * key.
     */
    private fun Message.toMessageKey(): String {
        val refBreadCrumb = this.name ?: throw ContractException("Message name is missing")
        return refBreadCrumb.lastRefSegment()
    }

    /**
     * For example, #/components/messages/OrderCreated gives OrderCreated.
     */
    private fun refName(reference: Reference): String = reference.ref.lastRefSegment()

    /**
     * Resolves only by the last segment. The path check decides whether that name is looked up in
     * messages or in schemas.
     */
    private fun resolveSchemaRef(refUrl: String): AsyncAPISchema {
        // parses paths like #/components/messages/message1
        val refName = refUrl.lastRefSegment()

        // A message ref resolves to its payload schema. The !! throws if the message or its
        // payload is absent.
        if (refUrl.contains("components/messages")) {
            val message = asyncApi.components?.messages?.get(refName)!! as Message
            return message.payload!! as AsyncAPISchema
        }
        if (refUrl.contains("components/schemas")) {
            // A schema entry that is itself a Reference is followed again until a real schema is
            // found.
            when (val reference = asyncApi.components?.schemas?.get(refName)) {
                is Reference -> return resolveSchemaRef(reference.ref)
                else -> return reference!! as AsyncAPISchema
            }
        }

        throw ContractException("Referenced entity: $refUrl not found in either components/messages and component/schemas")
    }

    /**
     * The schema rules are shared with AsyncApiSpecificationV3, each resolving refs in its own spec.
     */
    private fun toPattern(propertySchema: AsyncAPISchema): Pattern = SchemaPatterns(::resolveSchemaRef).toPattern(propertySchema)

    /**
     * Builds scenarios in the same way as toAsyncScenarios' inline step, except that examples
     * without a name are skipped instead of grouped under an empty name.
     */
    private fun collectScenarios(channelPatterns: Map<String, ChannelPattern>): List<AsyncScenario> {
        val examples = channelPatterns.flatMap { (channelName, channelPattern) ->
            channelPattern.operationPatterns.map { (operation, operationPattern) ->
                operationPattern.examples.mapNotNull {
                    it.name?.let { testName ->
                        AsyncExample(
                            name = testName,
                            channelName = channelName,
                            operation = operation,
                            payload = it.payload,
                            headers = it.headers
                        )
                    }
                }
            }.flatten()
        }

        return groupSendReceiveScenarios(examples)
    }

    /**
     * Pairs examples the same way as buildExampleScenarios: the first publish example per name,
     * with all of that name's subscribe examples. Groups missing either side are dropped.
     */
    private fun groupSendReceiveScenarios(examples: List<AsyncExample>): List<SendReceiveScenario> {
        val grouped = examples.groupBy { it.name }
        return grouped.mapNotNull { (_, group) ->
            val publish = group.find { it.operation == OperationType.PUBLISH.toString() }
            val subscribeExamples = group.filter { it.operation == OperationType.SUBSCRIBE.toString() }
            if (publish != null && subscribeExamples.isNotEmpty()) {
                SendReceiveScenario(
                    exampleName = publish.name,
                    sendMessage = GooglePubSubMessage(
                        topic = publish.channelName,
                        payload = publish.payload,
                        headers = publish.headers
                    ),
                    receiveMessages = subscribeExamples.map {
                        GooglePubSubMessage(
                            topic = it.channelName,
                            payload = it.payload,
                            headers = it.headers
                        )
                    }
                )
            } else null
        }
    }
}

/**
 * Turns AsyncAPI schemas into patterns; resolveSchemaRef finds the schema that a ref names.
 */
internal class SchemaPatterns(private val resolveSchemaRef: (String) -> AsyncAPISchema) {
    /**
     * Only refs under #/components/messages/ are handled here. They resolve to that message's
     * payload schema and are converted at once, not deferred.
     */
    private fun messageRefPattern(ref: String?): Pattern? {
        ref ?: return null
        if (!ref.startsWith("#/components/messages/")) return null
        return toPattern(resolveSchemaRef(ref))
    }

    /**
     * Any other ref becomes a DeferredPattern named (Segment), which the Resolver fills from the
     * parenthesised keys made in loadComponentSchemas.
     */
    private fun deferredRefPattern(ref: String?): Pattern? {
        ref ?: return null
        return DeferredPattern("(${ref.lastRefSegment()})")
    }

    /**
     * Each helper returns null when its case does not apply. The first non-null result wins, and
     * typePattern is the fallback, which throws if it cannot decide.
     */
    fun toPattern(propertySchema: AsyncAPISchema): Pattern {
        return messageRefPattern(propertySchema.ref)
            ?: deferredRefPattern(propertySchema.ref)
            ?: oneOfPattern(propertySchema.oneOf)
            ?: allOfPattern(propertySchema)
            ?: typePattern(propertySchema)
    }

    /**
     * Merges the properties of every allOf part into one object pattern. Referenced parts are
     * resolved and flattened first.
     */
    private fun allOfPattern(propertySchema: AsyncAPISchema): Pattern? {
        propertySchema.allOf ?: return null
        val allOf = flattenAllOf(propertySchema)

        // In the merge, a required key wins over the optional form of the same name. For example,
        // part A has id? and part B requires id: at B, id is not yet present and is required, so
        // id? is removed and id is added. An optional key that comes after a required one is
        // skipped.
        val allOfProperties =
            allOf.map { propertySchema -> propertyPatterns(propertySchema, propertySchema.required ?: emptyList()) }.fold(emptyMap<String, Pattern>()) { acc, propertyMap ->
                propertyMap.entries.fold(acc) { acc, (key, pattern) ->
                    val keyWithoutOptional = withoutOptionality(key)

                    // withoutOptionality(key) equal to key marks a required key. A key already
                    // present in its required form is never replaced.
                    when {
                        acc.containsKey(keyWithoutOptional) -> acc
                        keyWithoutOptional == key -> acc.minus("$keyWithoutOptional?").plus(key to pattern)
                        else -> acc.plus(key to pattern)
                    }
                }
            }

        return toJSONObjectPattern(allOfProperties)
    }

    /**
     * Expands allOf recursively. Parts with a ref are resolved and their own allOf lists are
     * flattened in place. A schema without allOf stands for itself.
     */
    private fun flattenAllOf(propertySchema: AsyncAPISchema): List<AsyncAPISchema> {
        return propertySchema.allOf?.flatMap {
            when (val ref = it.ref) {
                null -> listOf(it)
                else -> flattenAllOf(resolveSchemaRef(ref))
            }
        } ?: listOf(propertySchema)
    }

    /**
     * Handles a type array such as [string, null] by building the non-null type and wrapping it in
     * AnyPattern with NullPattern. A list without null, or with more than one other type, returns
     * null.
     */
    private fun nullableTypePattern(propertySchema: AsyncAPISchema): Pattern? {
        val propertyType = propertySchema.type
        if (propertyType !is ArrayList<*>) return null
        val typeList: List<Any?> = propertyType.toList()
        return when {
            typeList.contains("null") -> {
                val filteredList = typeList.filter { it != "null" }
                if (filteredList.size != 1) return null

                // The schema's type is set to the single remaining type while toPattern builds the
                // inner pattern, and the type list is put back afterwards.
                propertySchema.type = filteredList.single()
                val innerPattern = try { toPattern(propertySchema) } finally { propertySchema.type = propertyType }
                AnyPattern(listOf(innerPattern, NullPattern), extensions = emptyMap())
            }

            else -> null
        }
    }

    /**
     * Both integer and number map to NumberPattern. A string with enum becomes an EnumPattern of
     * the values' toString forms. An unmatched type tries const, then a nullable type list, and
     * then throws.
     */
    private fun typePattern(propertySchema: AsyncAPISchema): Pattern {
        return when (propertySchema.type) {
            "string" -> {
                when (propertySchema.enumValue) {
                    null -> StringPattern()
                    else -> EnumPattern(propertySchema.enumValue!!.map { StringValue(it.toString()) })
                }
            }

            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> objectPattern(propertySchema)
            "array" -> arrayPattern(propertySchema)
            "null" -> NullPattern
            else -> constValuePattern(propertySchema.constValue)
                ?: nullableTypePattern(propertySchema)
                ?: throw ContractException("No type was specified")
        }
    }

    /**
     * Only String, Number and Boolean consts become exact-value patterns. Any other const,
     * including null, gives null.
     */
    private fun constValuePattern(constValue: Any?): Pattern? {
        return when (constValue) {
            is String -> {
                ExactValuePattern(StringValue(constValue))
            }
            is Number -> {
                ExactValuePattern(NumberValue(constValue))
            }
            is Boolean -> {
                ExactValuePattern(BooleanValue(constValue))
            }

            else -> null
        }
    }

    /**
     * Each alternative is converted on its own, and the value may match any one of them.
     */
    private fun oneOfPattern(oneOf: List<AsyncAPISchema>?): Pattern? {
        oneOf ?: return null
        val oneOfPatterns = oneOf.map { oneOfSchema -> toPattern(oneOfSchema) }
        return AnyPattern(oneOfPatterns, extensions = emptyMap())
    }

    /**
     * The items schema must be present, or the !! throws. A referenced items schema is resolved
     * and converted in place, not deferred.
     */
    private fun arrayPattern(propertySchema: AsyncAPISchema): Pattern {
        val items = propertySchema.items as AsyncAPISchema?
        return when {
            items!!.ref != null -> {
                val ref = items.ref
                val itemsSchema = resolveSchemaRef(ref!!)
                ListPattern(toPattern(itemsSchema))
            }

            else -> ListPattern(toPattern(items))
        }
    }

    /**
     * Properties listed in required keep their plain name, and all other properties become
     * optional keys.
     */
    private fun objectPattern(propertySchema: AsyncAPISchema): JSONObjectPattern {
        val required = propertySchema.required ?: emptyList()
        val propertyPatterns = propertyPatterns(propertySchema, required)
        return JSONObjectPattern(propertyPatterns)
    }

    /**
     * A schema without properties gives an empty map, which makes an object with no declared keys.
     */
    private fun propertyPatterns(propertySchema: AsyncAPISchema, required: List<String>): Map<String, Pattern> {
        val properties = propertySchema.properties ?: emptyMap()

        return properties.map { (key, value) ->
            val isRequiredProperty = key in required // If required then true, if optional then false

            // For example, with required = [id], the property id stays id and name becomes name?.
            val postFixedKey = when {
                isRequiredProperty -> key
                else -> "$key?" // Since optional, we add ? to the key
            }
            // Any failure below is wrapped with the key name. Nested properties therefore build a
            // chain of causes that leads to the failing key.
            val pattern = try {
                toPattern(value!! as AsyncAPISchema)
            } catch (throwable: Throwable) {
                throw ContractException("Error parsing key \"$key\"", cause = throwable)
            }
            postFixedKey to pattern
        }.toMap()
    }

    /**
     * For example, "id?" gives "id".
     */
    private fun withoutOptionality(key: String): String = key.removeSuffix("?")
}

/**
 * Splits on / and keeps the last part. A string without / is returned whole.
 */
internal fun String.lastRefSegment(): String = this.split("/").last()

