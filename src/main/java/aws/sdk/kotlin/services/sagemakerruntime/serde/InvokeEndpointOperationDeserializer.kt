package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Non-streaming: the entire response payload is returned as the body bytes.
 */
internal class InvokeEndpointOperationDeserializer : HttpDeserializer.NonStreaming<InvokeEndpointResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): InvokeEndpointResponse {
        // Any non-success status throws here, so the builder below only ever sees successful
        // responses.
        if (!call.response.status.isSuccess()) {
            throwInvokeEndpointError(context, call, payload)
        }

        val builder = InvokeEndpointResponse.Builder()
        // Header lookups return null when a header is absent, leaving that field unset.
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
