/*
 * Holds a synchronous invocation's result, in which body is the only non-null field. Code that may
 * have no body calls correctErrors before build, and correctErrors puts in an empty array. The
 * other five fields may stay null.
 */
package aws.sdk.kotlin.services.sagemakerruntime.model

class InvokeEndpointResponse private constructor(builder: Builder) {
    /**
     * If build runs while body is still null and correctErrors was not called, requireNotNull
     * throws IllegalArgumentException with "body is required".
     */
    val body: ByteArray = requireNotNull(builder.body) { "body is required" }
    val closedSessionId: String? = builder.closedSessionId
    val contentType: String? = builder.contentType
    val customAttributes: String? = builder.customAttributes
    val invokedProductionVariant: String? = builder.invokedProductionVariant
    val newSessionId: String? = builder.newSessionId

    class Builder {
        var body: ByteArray? = null
        var closedSessionId: String? = null
        var contentType: String? = null
        var customAttributes: String? = null
        var invokedProductionVariant: String? = null
        var newSessionId: String? = null

        fun build(): InvokeEndpointResponse = InvokeEndpointResponse(this)

        /** The body is required: a response without one gets an empty body. */
        internal fun correctErrors(): Builder {
            if (body == null) body = ByteArray(0)
            return this
        }
    }
}
