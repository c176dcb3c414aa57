// Stands in for the runtime library that this code is built against: descriptors of the fields to read.
package aws.smithy.kotlin.runtime.serde

enum class SerialKind { String }

/** What a format needs to know of a field, such as its name in JSON. */
interface FieldTrait

class SdkFieldDescriptor(val kind: SerialKind, val trait: FieldTrait) {
    /** The field's place in its object's descriptor, given when it is added there. */
    var index = -1
        internal set
}

class SdkObjectDescriptor private constructor(val fields: List<SdkFieldDescriptor>) {
    class Builder {
        internal val fields = mutableListOf<SdkFieldDescriptor>()

        fun field(field: SdkFieldDescriptor) {
            field.index = fields.size
            fields.add(field)
        }
    }

    companion object {
        fun build(block: Builder.() -> Unit) = SdkObjectDescriptor(Builder().apply(block).fields)
    }
}

/** Walks the fields of one object, in the order in which they stand. */
interface FieldIterator {
    /** The index of the next field, [UNKNOWN_FIELD] for one that the descriptor does not name, or null at the end. */
    fun findNextFieldIndex(): Int?
    fun deserializeString(): String
    fun skipValue()

    companion object {
        const val UNKNOWN_FIELD = -1
    }
}

interface Deserializer {
    fun deserializeStruct(descriptor: SdkObjectDescriptor): FieldIterator
}

fun <T> Deserializer.deserializeStruct(descriptor: SdkObjectDescriptor, block: FieldIterator.() -> T): T =
    deserializeStruct(descriptor).block()
