package aws.sdk.kotlin.services.sagemakerruntime.model

/** The stream failed on the service's side. */
class InternalStreamFailure(message: String?) : SageMakerRuntimeException(message)
