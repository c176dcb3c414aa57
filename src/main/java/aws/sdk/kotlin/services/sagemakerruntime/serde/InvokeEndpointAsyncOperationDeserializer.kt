package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvokeEndpointAsyncOperationDeserializer : HttpDeserializer.NonStreaming<InvokeEndpointAsyncResponse> {
    override fun deserialize(context: ExecutionContext, call: HttpCall, payload: ByteArray?): InvokeEndpointAsyncResponse {
        val response = call.response
        // throwInvokeEndpointAsyncError returns Nothing, so a non-success status never reaches the
        // builder.
        if (!response.status.isSuccess()) {
            throwInvokeEndpointAsyncError(context, call, payload)
        }

        val builder = InvokeEndpointAsyncResponse.Builder()
        // A missing header leaves the matching field unset rather than empty.
        response.headers["X-Amzn-SageMaker-FailureLocation"]?.also { builder.failureLocation = it }
        response.headers["X-Amzn-SageMaker-OutputLocation"]?.also { builder.outputLocation = it }
        // InferenceId comes only from the JSON body; when there is no body it stays unset.
        payload?.let { payload ->
            deserializeInvokeEndpointAsyncOperationBody(builder, payload)
        }
        return builder.correctErrors().build()
    }
}
