/*
 * Builds the HTTP request for an async endpoint invocation. It is a POST to a path holding the
 * label-encoded endpoint name, with each optional input field sent as a SageMaker header. No body
 * is set on the request. String fields are sent only when non-empty, while the two numeric fields
 * are sent whenever they are non-null.
 */
package aws.sdk.kotlin.services.sagemakerruntime.transform

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.http.util.encodeLabel
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class InvokeEndpointAsyncOperationSerializer : HttpSerialize<InvokeEndpointAsyncRequest> {
    override suspend fun serialize(context: ExecutionContext, input: InvokeEndpointAsyncRequest): HttpRequestBuilder =
        HttpRequestBuilder().apply {
            method = HttpMethod.POST
            url {
                // The segments are joined with a leading slash; for example, an endpointName of
                // "my-ep" gives "/endpoints/my-ep/async-invocations".
                val segments = mutableListOf<String>()
                segments.add("endpoints")
                // encodeLabel escapes the name so that characters such as "/" cannot split it into
                // extra path segments.
                segments.add("${input.endpointName}".encodeLabel())
                segments.add("async-invocations")
                path = segments.joinToString(prefix = "/", separator = "/")
            }
            headers {
                // isNullOrEmpty treats an empty string like null, so an empty value never produces
                // a header.
                if (!input.accept.isNullOrEmpty()) {
                    append("X-Amzn-SageMaker-Accept", input.accept)
                }
                if (!input.contentType.isNullOrEmpty()) {
                    append("X-Amzn-SageMaker-Content-Type", input.contentType)
                }
                if (!input.customAttributes.isNullOrEmpty()) {
                    append("X-Amzn-SageMaker-Custom-Attributes", input.customAttributes)
                }
                if (!input.inferenceId.isNullOrEmpty()) {
                    append("X-Amzn-SageMaker-Inference-Id", input.inferenceId)
                }
                if (!input.inputLocation.isNullOrEmpty()) {
                    append("X-Amzn-SageMaker-InputLocation", input.inputLocation)
                }
                // Numbers are sent as decimal text whenever non-null, so 0 is still sent as "0"
                // and 3600 becomes "3600".
                if (input.invocationTimeoutSeconds != null) {
                    append("X-Amzn-SageMaker-InvocationTimeoutSeconds", input.invocationTimeoutSeconds.toString())
                }
                if (input.requestTtlSeconds != null) {
                    append("X-Amzn-SageMaker-RequestTTLSeconds", input.requestTtlSeconds.toString())
                }
            }
        }
}
