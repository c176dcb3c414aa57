// Stands in for the runtime library that this code is built against: reads an object's fields from JSON.
package aws.smithy.kotlin.runtime.serde.json

import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.FieldIterator
import aws.smithy.kotlin.runtime.serde.FieldTrait
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class JsonSerialName(val name: String) : FieldTrait

class JsonDeserializer(private val payload: ByteArray) : Deserializer {
    override fun deserializeStruct(descriptor: SdkObjectDescriptor): FieldIterator = object : FieldIterator {
        private val entries = Json.parseToJsonElement(payload.decodeToString()).jsonObject.entries.iterator()
        private var value: JsonElement? = null

        override fun findNextFieldIndex(): Int? {
            if (!entries.hasNext()) return null
            val (name, next) = entries.next()
            value = next
            return descriptor.fields.find { (it.trait as? JsonSerialName)?.name == name }?.index ?: FieldIterator.UNKNOWN_FIELD
        }

        override fun deserializeString(): String = value!!.jsonPrimitive.content

        // Nothing is skipped because each value was already taken whole from the parsed tree,
        // unlike the library's reader, which consumes the value's tokens.
        override fun skipValue() {}
    }
}
