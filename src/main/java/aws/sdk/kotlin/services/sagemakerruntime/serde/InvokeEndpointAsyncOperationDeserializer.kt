/*
 * Turns the HTTP response of an async endpoint invocation into an InvokeEndpointAsyncResponse, or
 * throws a SageMakerRuntimeException. The payload reaches deserialize already read as a ByteArray.
 * Failed statuses are handed to throwInvokeEndpointAsyncError, which never returns. Successful
 * responses fill one shared builder: the two location headers first, then the InferenceId from the
 * JSON body through deserializeInvokeEndpointAsyncOperationBody.
 */
package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncResponse
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.json.JsonDeserializer
import aws.smithy.kotlin.runtime.serde.json.JsonSerialName

internal class InvokeEndpointAsyncOperationDeserializer : HttpDeserializer.NonStreaming<InvokeEndpointAsyncResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): InvokeEndpointAsyncResponse {
        val response = call.response
        // A non-success status leaves through a function typed Nothing, so the builder code below
        // only runs for successful responses.
        if (!response.status.isSuccess()) {
            throwInvokeEndpointAsyncError(context, call, payload)
        }

        val builder = InvokeEndpointAsyncResponse.Builder()
        // Each header is copied only when present, so a missing header leaves the matching builder
        // field unset.
        response.headers["X-Amzn-SageMaker-FailureLocation"]?.also { builder.failureLocation = it }
        response.headers["X-Amzn-SageMaker-OutputLocation"]?.also { builder.outputLocation = it }
        // A null payload skips body parsing, which leaves inferenceId unset.
        payload?.let { payload ->
            deserializeInvokeEndpointAsyncOperationBody(builder, payload)
        }
        return builder.correctErrors().build()
    }
}

internal fun throwInvokeEndpointAsyncError(context: ExecutionContext, call: HttpCall, payload: ByteArray?): Nothing {
    // The already-read bytes are attached to the response, and the call is copied around it, so
    // the per-code deserializers below get a response whose body holds this payload.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // If the error envelope cannot be parsed, a generic exception is thrown instead, with the
        // parse failure as its cause and null error details in its metadata.
        val e = SageMakerRuntimeException("Failed to parse response as 'restJson1' error", ex)
        setAseErrorMetadata(e, wrappedCall.response, null)
        throw e
    }

    // Only three error codes map to dedicated deserializers; any other code, including null, gives
    // a plain SageMakerRuntimeException carrying the parsed message.
    val ex: SageMakerRuntimeException = when (errorDetails.code) {
        "ServiceUnavailable" -> ServiceUnavailableDeserializer().deserialize(context, wrappedCall, payload)
        "ValidationError" -> ValidationErrorDeserializer().deserialize(context, wrappedCall, payload)
        "InternalFailure" -> InternalFailureDeserializer().deserialize(context, wrappedCall, payload)
        else -> SageMakerRuntimeException(errorDetails.message)
    }

    // Metadata from the wrapped response and the parsed details is attached to whichever exception
    // the match produced.
    setAseErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}

/**
 * Reads only the InferenceId string from the top-level JSON object into the builder; other keys
 * are ignored.
 */
internal fun deserializeInvokeEndpointAsyncOperationBody(builder: InvokeEndpointAsyncResponse.Builder, payload: ByteArray) {
    val deserializer = JsonDeserializer(payload)
    val INFERENCEID_DESCRIPTOR = SdkFieldDescriptor(SerialKind.String, JsonSerialName("InferenceId"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        field(INFERENCEID_DESCRIPTOR)
    }

    deserializer.deserializeStruct(OBJ_DESCRIPTOR) {
        // findNextFieldIndex returns null at the end of the object, which ends the loop; keys with
        // no descriptor are passed over by skipValue, so extra fields don't fail parsing.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                INFERENCEID_DESCRIPTOR.index -> builder.inferenceId = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
