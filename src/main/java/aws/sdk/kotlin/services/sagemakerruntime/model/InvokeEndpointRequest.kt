/*
 * Holds the input of a synchronous invocation as thirteen nullable, read-only fields, copied from
 * a mutable Builder at build time. Instances come only through Builder.build or the companion
 * invoke, which applies a configuring block to a new Builder and builds it. Nothing is required or
 * checked here, and an unset field stays null. The body array is taken by reference, so changing
 * that array after build also changes the request.
 */
package aws.sdk.kotlin.services.sagemakerruntime.model

class InvokeEndpointRequest private constructor(builder: Builder) {
    val accept: String? = builder.accept
    val body: ByteArray? = builder.body
    val contentType: String? = builder.contentType
    val customAttributes: String? = builder.customAttributes
    val enableExplanations: String? = builder.enableExplanations
    val endpointName: String? = builder.endpointName
    val inferenceComponentName: String? = builder.inferenceComponentName
    val inferenceId: String? = builder.inferenceId
    val prefixAwareId: String? = builder.prefixAwareId
    val sessionId: String? = builder.sessionId
    val targetContainerHostname: String? = builder.targetContainerHostname
    val targetModel: String? = builder.targetModel
    val targetVariant: String? = builder.targetVariant

    companion object {
        operator fun invoke(block: Builder.() -> Unit): InvokeEndpointRequest = Builder().apply(block).build()
    }

    class Builder {
        var accept: String? = null
        var body: ByteArray? = null
        var contentType: String? = null
        var customAttributes: String? = null
        var enableExplanations: String? = null
        var endpointName: String? = null
        var inferenceComponentName: String? = null
        var inferenceId: String? = null
        var prefixAwareId: String? = null
        var sessionId: String? = null
        var targetContainerHostname: String? = null
        var targetModel: String? = null
        var targetVariant: String? = null

        fun build(): InvokeEndpointRequest = InvokeEndpointRequest(this)
    }
}
