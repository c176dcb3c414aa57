package aws.sdk.kotlin.services.sagemakerruntime.model

/** An event of a streamed response. */
sealed class ResponseStream {
    data class PayloadPart(val value: aws.sdk.kotlin.services.sagemakerruntime.model.PayloadPart) : ResponseStream()

    /** An event of a type that this version does not know. */
    object SdkUnknown : ResponseStream()
}
