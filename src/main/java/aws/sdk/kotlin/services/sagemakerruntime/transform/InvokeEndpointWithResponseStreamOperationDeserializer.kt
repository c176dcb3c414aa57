/*
 * Turns the HTTP response of InvokeEndpointWithResponseStream into either a thrown, typed service
 * exception or a lazily decoded stream of ResponseStream events. The error path reads the whole
 * body and parses it as a restJson1 error. It then picks an exception deserializer by the error
 * code and attaches response metadata before throwing. The success path decodes event-stream
 * frames from the body channel and wraps them in a Flow that routes every message through
 * ResponseStreamCollector. Nothing is read from the body until that Flow is collected.
 */
package aws.sdk.kotlin.services.sagemakerruntime.transform

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointWithResponseStreamResponse
import aws.sdk.kotlin.services.sagemakerruntime.model.ResponseStream
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.decodeFrames
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.toSdkByteReadChannel
import aws.smithy.kotlin.runtime.operation.ExecutionContext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private suspend fun throwInvokeEndpointWithResponseStreamError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is drained once here. withPayload rebuilds the response around these bytes so the
    // per-code deserializers below can read the payload again.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    // If the error body itself cannot be parsed, the thrown exception carries response metadata
    // but null error details.
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        throw SageMakerRuntimeException("Failed to parse response as 'restJson1' error", ex).also {
            it.setAseErrorMetadata(wrappedResponse, null)
        }
    }
    // Each modeled error code gets its own deserializer. Any other code, including a missing one,
    // falls back to a generic SageMakerRuntimeException that carries only the parsed message.
    val e = when (errorDetails.code) {
        "ServiceUnavailable" -> ServiceUnavailableDeserializer().deserialize(context, wrappedCall)
        "ValidationError" -> ValidationErrorDeserializer().deserialize(context, wrappedCall)
        "ModelError" -> ModelErrorDeserializer().deserialize(context, wrappedCall)
        "InternalStreamFailure" -> InternalStreamFailureDeserializer().deserialize(context, wrappedCall)
        "ModelStreamError" -> ModelStreamErrorDeserializer().deserialize(context, wrappedCall)
        "InternalFailure" -> InternalFailureDeserializer().deserialize(context, wrappedCall)
        else -> SageMakerRuntimeException(errorDetails.message)
    }
    // Metadata from the buffered response and the parsed details is attached to whichever
    // exception the branch above produced.
    e.setAseErrorMetadata(wrappedResponse, errorDetails)
    throw e
}

/**
 * Deserializer for InvokeEndpointWithResponseStream operation body.
 */
suspend fun deserializeInvokeEndpointWithResponseStreamOperationBody(builder: InvokeEndpointWithResponseStreamResponse.Builder, call: HttpCall) {
    // When the body cannot be exposed as a byte channel, the function returns early and
    // builder.body stays unset.
    val contents = call.response.body.toSdkByteReadChannel(call) ?: return

    val inputFlow = contents.decodeFrames()

    // The anonymous Flow is cold: inputFlow is collected, and frames are decoded, only when a
    // caller collects outputFlow.
    val outputFlow = object: Flow<ResponseStream> {
        override suspend fun collect(collector: FlowCollector<ResponseStream>) {
            inputFlow.collect(ResponseStreamCollector(collector))
        }
    }

    // The builder receives the unstarted flow, so decoding errors surface during collection rather
    // than during deserialization.
    builder.body = outputFlow
}
