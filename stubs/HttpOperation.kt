// Stands in for the runtime library that this code is built against: the serializer and deserializer types.
package aws.smithy.kotlin.runtime.http.operation

import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.operation.ExecutionContext

sealed interface HttpSerializer<T> {
    interface NonStreaming<T> : HttpSerializer<T> {
        fun serialize(context: ExecutionContext, input: T): HttpRequestBuilder
    }
}

sealed interface HttpDeserializer<T> {
    /** Handed the whole body, or null when there is none. */
    interface NonStreaming<T> : HttpDeserializer<T> {
        fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): T
    }

    /** Reads the body itself, as it arrives. */
    interface Streaming<T> : HttpDeserializer<T> {
        suspend fun deserialize(context: ExecutionContext, call: HttpCall): T
    }
}
