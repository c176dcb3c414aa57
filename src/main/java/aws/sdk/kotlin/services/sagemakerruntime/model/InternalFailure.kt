package aws.sdk.kotlin.services.sagemakerruntime.model

/** The service failed on its side. */
class InternalFailure(message: String?) : SageMakerRuntimeException(message)
