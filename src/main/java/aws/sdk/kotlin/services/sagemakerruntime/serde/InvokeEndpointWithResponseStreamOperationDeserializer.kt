/*
 * Turns a streaming SageMaker Runtime HTTP response into either a thrown service error or a
 * response whose body is a flow of stream events. A non-success status sends the buffered body to
 * the error function, which reads the restJson1 error code and hands off to a deserializer for
 * that code. A success status decodes the body channel into event-stream frames and maps each one
 * to a payload part or an unknown marker, or throws.
 */
package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointWithResponseStreamResponse
import aws.sdk.kotlin.services.sagemakerruntime.model.PayloadPart
import aws.sdk.kotlin.services.sagemakerruntime.model.ResponseStream
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.smithy.kotlin.runtime.ClientException
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.MessageType
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.decodeFrames
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.type
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.http.toSdkByteReadChannel
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import kotlinx.coroutines.flow.map

/**
 * Streaming: the body stays unread until the caller collects the response's event flow. A failed
 * response is read whole and thrown as its error.
 */
internal class InvokeEndpointWithResponseStreamOperationDeserializer : HttpDeserializer.Streaming<InvokeEndpointWithResponseStreamResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvokeEndpointWithResponseStreamResponse {
        if (!call.response.status.isSuccess()) {
            // A missing body becomes an empty array, so the error path still runs. That function
            // returns Nothing, so control never reaches the success path below.
            val payload = call.response.body.toSdkByteReadChannel(call)?.readBytes() ?: ByteArray(0)
            throwInvokeEndpointWithResponseStreamError(context, call, payload)
        }

        val builder = InvokeEndpointWithResponseStreamResponse.Builder()
        deserializeInvokeEndpointWithResponseStreamOperationBody(builder, call)
        return builder.correctErrors().build()
    }
}

internal fun throwInvokeEndpointWithResponseStreamError(context: ExecutionContext, call: HttpCall, payload: ByteArray) : Nothing {

    // The body has already been read, so the wrapped call carries the buffered bytes for the
    // per-code deserializers and the error metadata to read again.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)
    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        // preserve raw response on unmarshalling errors and re-throw
        throw SageMakerRuntimeException("Failed to parse response as 'restJson1' error", ex).also {
            // Parsing failed, so no error details exist and null is passed. Only the raw response
            // is kept.
            setAseErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // A code not listed here, such as "Throttling", falls through to a generic exception that
    // carries only the parsed message.
    val finalException = when (errorDetails.code) {
        "ServiceUnavailable" -> ServiceUnavailableDeserializer().deserialize(context, wrappedCall, payload)
        "ValidationError" -> ValidationErrorDeserializer().deserialize(context, wrappedCall, payload)
        "ModelError" -> ModelErrorDeserializer().deserialize(context, wrappedCall, payload)
        "InternalStreamFailure" -> InternalStreamFailureDeserializer().deserialize(context, wrappedCall, payload)
        "ModelStreamError" -> ModelStreamErrorDeserializer().deserialize(context, wrappedCall, payload)
        "InternalFailure" -> InternalFailureDeserializer().deserialize(context, wrappedCall, payload)
        else -> SageMakerRuntimeException(errorDetails.message)
    }

    // This runs after the choice of exception, so every branch, the generic one included, gets the
    // raw response and the parsed error details.
    setAseErrorMetadata(finalException, wrappedResponse, errorDetails)
    throw finalException
}

internal suspend fun deserializeInvokeEndpointWithResponseStreamOperationBody(builder: InvokeEndpointWithResponseStreamResponse.Builder, call: HttpCall) {
    // With no body channel, builder.body stays unset and the response carries no event flow.
    val payload = call.response.body.toSdkByteReadChannel(call) ?: return

    // The map runs once for each frame as the caller collects it. Any throw inside it ends that
    // collection with the exception.
    builder.body = payload.decodeFrames()
      .map { message ->
        val messageType = message.type()

        // Event messages become values. Exception, error and unknown message types all throw, so a
        // collector never sees them as elements.
        when (messageType) {
            is MessageType.Event ->
                when (messageType.shapeType) {
                    "PayloadPart" -> {
                        val eb = PayloadPart.Builder()
                        // The frame's payload becomes the part's bytes as is, with no further
                        // decoding.
                        eb.bytes = message.payload
                        ResponseStream.PayloadPart(eb.build())
                    }
                    else -> ResponseStream.SdkUnknown
                }

            is MessageType.Exception ->
                when (messageType.shapeType) {
                    "ModelStreamError" -> throw deserializeModelStreamErrorPayload(message.payload)
                    "InternalStreamFailure" -> throw deserializeInternalStreamFailurePayload(message.payload)
                    else -> throw SageMakerRuntimeException("error processing event stream, unrecognized errorType: ${messageType.shapeType}")
                }

            is MessageType.Error -> throw SageMakerRuntimeException("error processing event stream: errorCode=${messageType.errorCode}; message=${messageType.message}")

            is MessageType.SdkUnknown -> throw ClientException("unrecognized event stream message `:message-type`: ${messageType.messageType}")
        }
      }
}
