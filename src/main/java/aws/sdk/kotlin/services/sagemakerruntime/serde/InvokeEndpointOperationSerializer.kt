/*
 * Builds the HTTP request for a synchronous endpoint invocation: a POST to
 * /endpoints/{endpointName}/invocations that carries the raw body bytes. Accept and Content-Type
 * from the request go out as standard HTTP headers. Every other non-null optional field, such as
 * session, target model or variant, goes into its own X-Amzn-SageMaker-* header.
 */
package aws.sdk.kotlin.services.sagemakerruntime.serde

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerializer
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

internal class InvokeEndpointOperationSerializer : HttpSerializer.NonStreaming<InvokeEndpointRequest> {
    override fun serialize(context: ExecutionContext, input: InvokeEndpointRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        // A null endpoint name fails here with IllegalArgumentException, since the name forms the
        // middle path segment. For example, "my-ep" gives /endpoints/my-ep/invocations.
        requireNotNull(input.endpointName) { "endpointName is bound to the URI and must not be null" }
        builder.url.path.encodedSegments {
            add(PercentEncoding.path.encode("endpoints"))
            add(PercentEncoding.smithyLabel.encode(input.endpointName))
            add(PercentEncoding.path.encode("invocations"))
        }
        builder.headers {
            // Each field is appended only when non-null, so an unset option sends no header at all
            // rather than an empty value.
            if (input.accept != null) {
                append("Accept", input.accept)
            }
            if (input.contentType != null) {
                // This header is set before the defaults at the end of serialize. Because
                // setMissing does not overwrite, a caller-supplied type such as "text/csv"
                // survives.
                append("Content-Type", input.contentType)
            }
            if (input.customAttributes != null) {
                append("X-Amzn-SageMaker-Custom-Attributes", input.customAttributes)
            }
            if (input.enableExplanations != null) {
                append("X-Amzn-SageMaker-Enable-Explanations", input.enableExplanations)
            }
            if (input.inferenceComponentName != null) {
                append("X-Amzn-SageMaker-Inference-Component", input.inferenceComponentName)
            }
            if (input.inferenceId != null) {
                append("X-Amzn-SageMaker-Inference-Id", input.inferenceId)
            }
            if (input.prefixAwareId != null) {
                append("X-Amzn-SageMaker-Prefix-Aware-Id", input.prefixAwareId)
            }
            if (input.sessionId != null) {
                append("X-Amzn-SageMaker-Session-Id", input.sessionId)
            }
            if (input.targetContainerHostname != null) {
                append("X-Amzn-SageMaker-Target-Container-Hostname", input.targetContainerHostname)
            }
            if (input.targetModel != null) {
                append("X-Amzn-SageMaker-Target-Model", input.targetModel)
            }
            if (input.targetVariant != null) {
                append("X-Amzn-SageMaker-Target-Variant", input.targetVariant)
            }
        }
        if (input.body != null) {
            builder.body = HttpBody.fromBytes(input.body)
        }
        // When the caller gave no Content-Type, two cases get application/octet-stream. One is a
        // body that is not HttpBody.Empty, and the other, handled by the next check, is a request
        // with no body at all.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/octet-stream")
        }
        if (input.body == null) {
            builder.headers.setMissing("Content-Type", "application/octet-stream")
        }
        return builder
    }
}
