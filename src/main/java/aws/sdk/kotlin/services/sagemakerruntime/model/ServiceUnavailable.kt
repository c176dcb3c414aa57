package aws.sdk.kotlin.services.sagemakerruntime.model

/** The service is unavailable; try the call again. */
class ServiceUnavailable(message: String?) : SageMakerRuntimeException(message)
