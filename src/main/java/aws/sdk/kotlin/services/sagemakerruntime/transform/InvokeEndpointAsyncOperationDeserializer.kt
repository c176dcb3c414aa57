/*
 * Handles the response side of an async endpoint invocation. The error path is a suspend function
 * that takes no payload, so it reads the response body itself. That body is parsed as a restJson1
 * error and mapped to a typed exception by code. The body helper pulls InferenceId out of a
 * success payload into a caller's builder.
 */
package aws.sdk.kotlin.services.sagemakerruntime.transform

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncResponse
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal suspend fun throwInvokeEndpointAsyncError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read into memory once here. withPayload then attaches these bytes to the
    // response used by every later step.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)

    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // A parse failure is rethrown as a generic exception with the cause kept and null error
        // details.
        throw SageMakerRuntimeException("Failed to parse response as 'restJson1' error", ex)
            .apply { setAseErrorMetadata(wrappedResponse, null) }
    }

    // The copied call is built only after parsing succeeds, since the failure path above needs
    // only the wrapped response.
    val wrappedCall = call.copy(response = wrappedResponse)
    // Unknown codes, including null, fall back to a generic exception with the parsed message.
    val ex = when (errorDetails.code) {
        "ServiceUnavailable" -> ServiceUnavailableDeserializer().deserialize(context, wrappedCall)
        "ValidationError" -> ValidationErrorDeserializer().deserialize(context, wrappedCall)
        "InternalFailure" -> InternalFailureDeserializer().deserialize(context, wrappedCall)

        else -> SageMakerRuntimeException(errorDetails.message)
    }

    // The metadata is set on the exception before it is thrown, whichever branch built it.
    throw ex.apply { setAseErrorMetadata(wrappedResponse, errorDetails) }
}

internal fun deserializeInvokeEndpointAsyncOperationBody(
    builder: InvokeEndpointAsyncResponse.Builder,
    payload: ByteArray,
) {
    val deserializer = JsonDeserializer(payload)

    val InferenceIdDescriptor = SdkFieldDescriptor(SerialKind.String, JsonSerialName("InferenceId"))

    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(InferenceIdDescriptor)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        // Loops until findNextFieldIndex returns null at the end of the object; unmatched keys are
        // skipped with skipValue.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                InferenceIdDescriptor.index -> builder.inferenceId = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
