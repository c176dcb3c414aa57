/*
 * Holds an asynchronous invocation's result as three nullable fields, built only through Builder.
 * correctErrors returns the builder unchanged, so any value the response lacked stays null.
 */
package aws.sdk.kotlin.services.sagemakerruntime.model

class InvokeEndpointAsyncResponse private constructor(builder: Builder) {
    val failureLocation: String? = builder.failureLocation
    val inferenceId: String? = builder.inferenceId
    val outputLocation: String? = builder.outputLocation

    class Builder {
        var failureLocation: String? = null
        var inferenceId: String? = null
        var outputLocation: String? = null

        fun build(): InvokeEndpointAsyncResponse = InvokeEndpointAsyncResponse(this)

        internal fun correctErrors(): Builder = this
    }
}
