/*
 * Holds the input of an asynchronous invocation as eleven nullable, read-only fields, each copied
 * once from a mutable Builder. The constructor is private, so instances come only from
 * Builder.build or from the companion invoke, which runs a configuring block on a fresh Builder
 * and then builds it, as in InvokeEndpointAsyncRequest { endpointName = "demo" }. Nothing is
 * required or checked here. A field left unset stays null.
 */
package aws.sdk.kotlin.services.sagemakerruntime.model

class InvokeEndpointAsyncRequest private constructor(builder: Builder) {
    val accept: String? = builder.accept
    val body: ByteArray? = builder.body
    val contentType: String? = builder.contentType
    val customAttributes: String? = builder.customAttributes
    val endpointName: String? = builder.endpointName
    val filename: String? = builder.filename
    val inferenceId: String? = builder.inferenceId
    val inputLocation: String? = builder.inputLocation
    val invocationTimeoutSeconds: Int? = builder.invocationTimeoutSeconds
    val requestTtlSeconds: Int? = builder.requestTtlSeconds
    val s3OutputPathExtension: String? = builder.s3OutputPathExtension

    companion object {
        operator fun invoke(block: Builder.() -> Unit): InvokeEndpointAsyncRequest = Builder().apply(block).build()
    }

    class Builder {
        var accept: String? = null
        var body: ByteArray? = null
        var contentType: String? = null
        var customAttributes: String? = null
        var endpointName: String? = null
        var filename: String? = null
        var inferenceId: String? = null
        var inputLocation: String? = null
        var invocationTimeoutSeconds: Int? = null
        var requestTtlSeconds: Int? = null
        var s3OutputPathExtension: String? = null

        fun build(): InvokeEndpointAsyncRequest = InvokeEndpointAsyncRequest(this)
    }
}
