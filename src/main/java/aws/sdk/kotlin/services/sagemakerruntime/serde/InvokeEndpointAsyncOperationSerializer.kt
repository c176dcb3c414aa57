/*
 * Builds the HTTP request for an asynchronous endpoint invocation. It is a POST to
 * /endpoints/{endpointName}/async-invocations, each non-null optional field becomes its own
 * X-Amzn-SageMaker-* header, and the raw body bytes, if any, are the payload. The serializer keeps
 * no state between calls.
 */
package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerializer
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

internal class InvokeEndpointAsyncOperationSerializer : HttpSerializer.NonStreaming<InvokeEndpointAsyncRequest> {
    override fun serialize(context: ExecutionContext, input: InvokeEndpointAsyncRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        // A null endpoint name fails here with IllegalArgumentException before any URL is built.
        // After this check the compiler treats input.endpointName as non-null for the encode call.
        requireNotNull(input.endpointName) { "endpointName is bound to the URI and must not be null" }
        builder.url.path.encodedSegments {
            add(PercentEncoding.path.encode("endpoints"))
            // The name is encoded with label rules rather than plain path rules. For example,
            // endpointName "my-ep" yields /endpoints/my-ep/async-invocations.
            add(PercentEncoding.smithyLabel.encode(input.endpointName))
            add(PercentEncoding.path.encode("async-invocations"))
        }
        builder.headers {
            if (input.accept != null) {
                append("X-Amzn-SageMaker-Accept", input.accept)
            }
            if (input.contentType != null) {
                append("X-Amzn-SageMaker-Content-Type", input.contentType)
            }
            if (input.customAttributes != null) {
                append("X-Amzn-SageMaker-Custom-Attributes", input.customAttributes)
            }
            if (input.filename != null) {
                append("X-Amzn-SageMaker-Filename", input.filename)
            }
            if (input.inferenceId != null) {
                append("X-Amzn-SageMaker-Inference-Id", input.inferenceId)
            }
            if (input.inputLocation != null) {
                append("X-Amzn-SageMaker-InputLocation", input.inputLocation)
            }
            if (input.invocationTimeoutSeconds != null) {
                // Numeric fields are written as decimal text, so a timeout of 3600 becomes the
                // header value "3600".
                append("X-Amzn-SageMaker-InvocationTimeoutSeconds", input.invocationTimeoutSeconds.toString())
            }
            if (input.requestTtlSeconds != null) {
                append("X-Amzn-SageMaker-RequestTTLSeconds", input.requestTtlSeconds.toString())
            }
            if (input.s3OutputPathExtension != null) {
                append("X-Amzn-SageMaker-S3OutputPathExtension", input.s3OutputPathExtension)
            }
        }
        if (input.body != null) {
            builder.body = HttpBody.fromBytes(input.body)
        }
        // setMissing writes Content-Type only if it is absent. The block above never sets
        // Content-Type, because the model's content type travels in X-Amzn-SageMaker-Content-Type.
        // So any body other than HttpBody.Empty goes out as application/octet-stream.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/octet-stream")
        }
        // When no body was supplied, the same default is applied, so a bodiless request also
        // carries Content-Type application/octet-stream.
        if (input.body == null) {
            builder.headers.setMissing("Content-Type", "application/octet-stream")
        }
        return builder
    }
}
