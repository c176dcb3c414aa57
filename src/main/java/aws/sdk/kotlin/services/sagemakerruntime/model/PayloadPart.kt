package aws.sdk.kotlin.services.sagemakerruntime.model

/** One part of a streamed response's body. */
class PayloadPart private constructor(builder: Builder) {
    val bytes: ByteArray? = builder.bytes

    class Builder {
        var bytes: ByteArray? = null

        fun build(): PayloadPart = PayloadPart(this)
    }
}
