/*
 * Turns an error's JSON body into one of the eight modeled exception types. Each per-type
 * deserializer extends ErrorMessageDeserializer and passes its exception's constructor. Its
 * deserialize ignores the context and the call, and hands the result of deserializeErrorMessage to
 * that constructor. deserializeErrorMessage reads only a Message field from the top-level object.
 * The resulting message is therefore null when there is no payload or no Message field. The two
 * stream payload functions use the same reader for event-stream exception frames.
 */
package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InternalDependencyException
import aws.sdk.kotlin.services.sagemakerruntime.model.InternalFailure
import aws.sdk.kotlin.services.sagemakerruntime.model.InternalStreamFailure
import aws.sdk.kotlin.services.sagemakerruntime.model.ModelError
import aws.sdk.kotlin.services.sagemakerruntime.model.ModelNotReadyException
import aws.sdk.kotlin.services.sagemakerruntime.model.ModelStreamError
import aws.sdk.kotlin.services.sagemakerruntime.model.ServiceUnavailable
import aws.sdk.kotlin.services.sagemakerruntime.model.ValidationError
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

/**
 * Reads the error's Message from its JSON body; every modeled error carries only that. With no body
 * the message stays null.
 */
private fun deserializeErrorMessage(payload: ByteArray?): String? {
    // A null payload returns before any JSON parsing starts.
    if (payload == null) return null
    var message: String? = null
    // The descriptors are built anew on every call, and findNextFieldIndex returns
    // MESSAGE_DESCRIPTOR.index when it meets "Message".
    val MESSAGE_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("Message"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(MESSAGE_DESCRIPTOR)
    }

    JsonDeserializer(payload).deserializeStruct(OBJ_DESCRIPTOR) {
        loop@ while (true) {
            // Any other field, such as __type, is skipped together with its value, and a repeated
            // Message keeps the last value. A null index ends the loop at the close of the object.
            when (findNextFieldIndex()) {
                MESSAGE_DESCRIPTOR.index -> message = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    return message
}

/**
 * create is the exception's constructor, so ModelErrorDeserializer yields ModelError(message).
 * Only the message is set here. Callers such as throwInvokeEndpointAsyncError attach the response
 * and the error details afterwards with setAseErrorMetadata.
 */
internal abstract class ErrorMessageDeserializer<T>(private val create: (String?) -> T) : HttpDeserializer.NonStreaming<T> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): T = create(deserializeErrorMessage(payload))
}

internal class ServiceUnavailableDeserializer : ErrorMessageDeserializer<ServiceUnavailable>(::ServiceUnavailable)
internal class ValidationErrorDeserializer : ErrorMessageDeserializer<ValidationError>(::ValidationError)
internal class InternalFailureDeserializer : ErrorMessageDeserializer<InternalFailure>(::InternalFailure)
internal class ModelErrorDeserializer : ErrorMessageDeserializer<ModelError>(::ModelError)
internal class InternalDependencyExceptionDeserializer : ErrorMessageDeserializer<InternalDependencyException>(::InternalDependencyException)
internal class ModelNotReadyExceptionDeserializer : ErrorMessageDeserializer<ModelNotReadyException>(::ModelNotReadyException)
internal class InternalStreamFailureDeserializer : ErrorMessageDeserializer<InternalStreamFailure>(::InternalStreamFailure)
internal class ModelStreamErrorDeserializer : ErrorMessageDeserializer<ModelStreamError>(::ModelStreamError)

/** Exception frames of the event stream carry the same JSON body as the error responses. */
internal fun deserializeModelStreamErrorPayload(payload: ByteArray): ModelStreamError = ModelStreamError(deserializeErrorMessage(payload))

/**
 * The payload is never null here, so the message is null only when the frame's JSON has no Message
 * field.
 */
internal fun deserializeInternalStreamFailurePayload(payload: ByteArray): InternalStreamFailure =
    InternalStreamFailure(deserializeErrorMessage(payload))
