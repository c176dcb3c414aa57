/*
 * Holds a streamed result as a nullable Flow of ResponseStream events, and correctErrors leaves
 * the builder unchanged.
 */
package aws.sdk.kotlin.services.sagemakerruntime.model

import kotlinx.coroutines.flow.Flow

class InvokeEndpointWithResponseStreamResponse private constructor(builder: Builder) {
    val body: Flow<ResponseStream>? = builder.body

    class Builder {
        var body: Flow<ResponseStream>? = null

        fun build(): InvokeEndpointWithResponseStreamResponse = InvokeEndpointWithResponseStreamResponse(this)

        internal fun correctErrors(): Builder = this
    }
}
