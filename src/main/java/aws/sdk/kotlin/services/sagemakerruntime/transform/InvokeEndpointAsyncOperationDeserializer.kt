package aws.sdk.kotlin.services.sagemakerruntime.transform

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvokeEndpointAsyncOperationDeserializer : HttpDeserialize<InvokeEndpointAsyncResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): InvokeEndpointAsyncResponse {
        val response = call.response
        // throwInvokeEndpointAsyncError returns Nothing, so a non-success status never reaches the
        // builder.
        if (!response.status.isSuccess()) {
            throwInvokeEndpointAsyncError(context, call)
        }

        val builder = InvokeEndpointAsyncResponse.Builder()
        // A missing header leaves the matching field unset rather than empty.
        response.headers["X-Amzn-SageMaker-FailureLocation"]?.also { builder.failureLocation = it }
        response.headers["X-Amzn-SageMaker-OutputLocation"]?.also { builder.outputLocation = it }
        // InferenceId comes only from the JSON body; when there is no body it stays unset.
        response.body.readAll()?.let { payload ->
            deserializeInvokeEndpointAsyncOperationBody(builder, payload)
        }
        return builder.correctErrors().build()
    }
}
