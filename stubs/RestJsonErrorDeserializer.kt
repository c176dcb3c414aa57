// Stands in for the runtime library that this code is built against: reads the code and message of a JSON error.
package aws.smithy.kotlin.runtime.awsprotocol.json

import aws.smithy.kotlin.runtime.awsprotocol.ErrorDetails
import aws.smithy.kotlin.runtime.http.Headers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RestJsonErrorDeserializer {
    /** Throws when the payload is not a JSON object. */
    fun deserialize(headers: Headers, payload: ByteArray?): ErrorDetails {
        val body = payload?.let { Json.parseToJsonElement(it.decodeToString()).jsonObject } ?: JsonObject(emptyMap())
        fun field(vararg names: String) = names.firstNotNullOfOrNull { body[it]?.jsonPrimitive?.contentOrNull }
        val code = headers["X-Amzn-ErrorType"]?.substringBefore(':') ?: field("code", "__type")?.substringAfter('#')
        return ErrorDetails(code, field("message", "Message"))
    }
}
