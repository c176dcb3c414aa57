/*
 * Turns the HTTP response of a synchronous endpoint invocation into an InvokeEndpointResponse or a
 * thrown SageMakerRuntimeException. deserialize checks the status first, and any non-success
 * status goes to throwInvokeEndpointError, which never returns. On success, response headers fill
 * the session, content type, custom attribute and production variant fields, and the raw payload
 * becomes the body.
 */
package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointResponse
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.smithy.kotlin.runtime.awsprotocol.json.RestJsonErrorDeserializer
import aws.smithy.kotlin.runtime.awsprotocol.setAseErrorMetadata
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvokeEndpointOperationDeserializer : HttpDeserializer.NonStreaming<InvokeEndpointResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): InvokeEndpointResponse {
        if (!call.response.status.isSuccess()) {
            throwInvokeEndpointError(context, call, payload)
        }

        val builder = InvokeEndpointResponse.Builder()
        // A header lookup yields null when the header is absent, so each of these fields stays
        // null unless the endpoint sent it.
        builder.closedSessionId = call.response.headers["X-Amzn-SageMaker-Closed-Session-Id"]
        builder.contentType = call.response.headers["Content-Type"]
        builder.customAttributes = call.response.headers["X-Amzn-SageMaker-Custom-Attributes"]
        builder.invokedProductionVariant = call.response.headers["x-Amzn-Invoked-Production-Variant"]
        builder.newSessionId = call.response.headers["X-Amzn-SageMaker-New-Session-Id"]
        builder.body = payload
        builder.correctErrors()
        return builder.build()
    }
}

internal fun throwInvokeEndpointError(context: ExecutionContext, call: HttpCall, payload: ByteArray?): Nothing {
    // The payload bytes are attached to a copy of the call. The error deserializers and the
    // metadata step below therefore receive a response that carries the already-read body.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        RestJsonErrorDeserializer.deserialize(call.response.headers, payload)
    } catch (ex: Exception) {
        val e = SageMakerRuntimeException("Failed to parse response as 'restJson1' error", ex)
        setAseErrorMetadata(e, wrappedCall.response, null)
        throw e
    }

    // The parsed error code picks a matching deserializer. For example, code "ModelError" yields
    // the exception built by ModelErrorDeserializer. An unrecognised code falls back to a base
    // SageMakerRuntimeException carrying only the parsed message.
    val ex: SageMakerRuntimeException = when (errorDetails.code) {
        "ServiceUnavailable" -> ServiceUnavailableDeserializer().deserialize(context, wrappedCall, payload)
        "ValidationError" -> ValidationErrorDeserializer().deserialize(context, wrappedCall, payload)
        "ModelError" -> ModelErrorDeserializer().deserialize(context, wrappedCall, payload)
        "InternalFailure" -> InternalFailureDeserializer().deserialize(context, wrappedCall, payload)
        "InternalDependencyException" -> InternalDependencyExceptionDeserializer().deserialize(context, wrappedCall, payload)
        "ModelNotReadyException" -> ModelNotReadyExceptionDeserializer().deserialize(context, wrappedCall, payload)
        else -> SageMakerRuntimeException(errorDetails.message)
    }

    // Metadata from the wrapped response and the parsed error details is attached on both the
    // matched and fallback paths before the throw.
    setAseErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}
